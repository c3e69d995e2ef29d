package incredible.apps.screen.recorder.vtrim;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread after a delay.
 */
public final class UiThreadExecutor {

    private UiThreadExecutor() {
    }

    public static void runTask(String id, Runnable task, long delayMillis) {
        // A new main-looper Handler per call, so the task runs on the main thread after
        // delayMillis.
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
