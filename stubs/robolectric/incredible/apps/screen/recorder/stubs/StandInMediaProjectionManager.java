// Stand-in for the system's screen-capture consent (MediaProjectionManager.getMediaProjection): on a device the
// consent screen's answer carries a token of the system's projection service, which Robolectric lacks. Here any
// RESULT_OK answer with data gives a new working MediaProjection (see StandInMediaProjection); anything else null,
// as on the platform. createScreenCaptureIntent() is Robolectric's own (the real one works).
package incredible.apps.screen.recorder.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaProjectionManager.class)
public class StandInMediaProjectionManager {
    @RealObject
    private MediaProjectionManager realObject;

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        Context context = ReflectionHelpers.getField(realObject, "mContext");
        // Nothing in the intent is checked here; on a device it must carry the consent screen's
        // token.
        return new MediaProjection(context, StandInMediaProjection.newSession());
    }
}
