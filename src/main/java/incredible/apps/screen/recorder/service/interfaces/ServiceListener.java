package incredible.apps.screen.recorder.service.interfaces;

/**
 * Recording lifecycle events; onStart tells whether the session is a screenshot.
 */
public interface ServiceListener {
    void onStart(boolean isScreenShot);

    void onEnd();

    void onPause();

    void onResume();

    void onStop();
}
