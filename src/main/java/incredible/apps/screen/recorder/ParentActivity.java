package incredible.apps.screen.recorder;

import android.app.Activity;

/**
 * Common base of the app's activities.
 */
public class ParentActivity extends Activity {
}
