package incredible.apps.screen.recorder;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import incredible.apps.screen.recorder.db.FileHelper;
import incredible.apps.screen.recorder.util.Pref;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test set-up. The app keeps process-wide singletons (Pref, FileHelper, the rate counter), which a real
 * process creates once; Robolectric keeps them between tests, so each test starts them afresh on its own
 * application.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static Application freshApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so that init below makes a new instance on this test's application instead of
        // keeping the last test's.
        ReflectionHelpers.setStaticField(Pref.class, "_instance", null);
        // The rate counter is reset as well, so no test starts with a count left by another.
        ReflectionHelpers.setStaticField(ScreenRecorderApp.class, "appCount", -1);
        // Reset because a test may point this at another path (FileHelperTest uses a folder), and
        // that must not carry into the next test.
        FileHelper._DOWNLOADS_FILE = null;
        Pref.init(app);
        FileHelper.init(app);
        return app;
    }

    public static void grantAll(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        // Drawing over other apps is a setting, not a runtime permission, so it is granted apart
        // from the permissions above.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Runs what the main looper has due, moving the clock on by the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
