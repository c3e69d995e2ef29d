/*
 * Callbacks through which an overlay reports recording, screenshot, resize and drawing actions to
 * its owner.
 */
package incredible.apps.screen.recorder.service.interfaces;

public interface MainOverlayListener {
    void onStart();

    void onCancel();

    void onPause();

    void onResume();

    void onStop();

    void onSnipping();

    void onResize();

    void onScreenShot();

    void onDrawStart();

    void onDrawEnd();
}
