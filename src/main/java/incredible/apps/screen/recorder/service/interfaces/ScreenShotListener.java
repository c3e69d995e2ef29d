/*
 * Asks the owner to capture, then returns the finished bitmap.
 */
package incredible.apps.screen.recorder.service.interfaces;

import android.graphics.Bitmap;

public interface ScreenShotListener {
    void onTakeScreenShot();

    void onDone(Bitmap bitmap);
}
