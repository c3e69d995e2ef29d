/*
 * Screen with no UI that starts the screen-capture request as soon as it is created, hands the
 * result to CaptureHelper and then finishes. It is also finished if it stops before a result
 * arrives, so it never stays in the back stack.
 */
package incredible.apps.screen.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import incredible.apps.screen.recorder.util.CaptureHelper;

public final class ShortcutLaunchActivity extends Activity {
    public static Intent createQuickTileIntent(Context context) {
        return new Intent(context, ShortcutLaunchActivity.class);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CaptureHelper.fireScreenCaptureIntent(this);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (CaptureHelper.handleActivityResult(this, requestCode, resultCode, data)) {
            // handled by CaptureHelper
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Finish as we don't show any UI
        finish();
    }

    @Override protected void onStop() {
        // If the activity is left before onActivityResult runs, it is finished here so it does not
        // linger.
        if (!isFinishing()) {
            finish();
        }
        super.onStop();
    }
}
