package incredible.apps.screen.recorder.service.interfaces;

/**
 * Recording lifecycle events; onStart tells whether the pause action is offered.
 */
public interface ServiceListener {
    void onStart(boolean showPause);

    void onEnd();

    void onPause();

    void onResume();

    void onStop();
}
