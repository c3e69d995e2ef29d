/*
 * Initialises the Pref singleton at startup and decides when to ask for a rating, using a launch
 * counter and the last prompt time kept in default shared preferences.
 */
package incredible.apps.screen.recorder;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import incredible.apps.screen.recorder.util.Pref;

public class ScreenRecorderApp extends Application {
    /**
     * The compared strings are equal, so this evaluates to false.
     */
    public static boolean isPurchased = !"free".equalsIgnoreCase("free");
    private static int appCount = -1;
    @Override
    public void onCreate() {
        super.onCreate();
        Pref.init(getApplicationContext());
    }

    public boolean canShowRate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long lastTime = prefs.getLong("show_rate_time", System.currentTimeMillis());
        int appCount = prefs.getInt("total_launch", 0);
        // If more than five hours have passed since the last prompt, it shows when count mod 5 is
        // 1; otherwise it shows only on the first call in the process with count mod 15 equal to
        // 1. With no stored time, lastTime is now, so the mod-15 rule applies; a stored count of 1
        // therefore prompts on the first call.
        boolean shouldShow = (System.currentTimeMillis() - lastTime > 5/*h*/*60/*mn*/*60/*s*/*1000/*ms*/) ? appCount % 5 == 1 : appCount % 15 == 1 && this.appCount < 0;
        appCount++;
        // The incremented count is saved only on the first call in a process; the static field
        // then marks every later call.
        if(this.appCount < 0) {
            prefs.edit().putInt("total_launch", appCount).apply();
        }
        this.appCount = appCount;
        if(shouldShow) {
            prefs.edit().putLong("show_rate_time", System.currentTimeMillis()).putInt("total_launch", appCount).apply();
            return true;
        }
        return false;
    }
}
