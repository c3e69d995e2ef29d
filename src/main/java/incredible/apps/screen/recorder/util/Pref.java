/*
 * Stores and reads the recorder's user settings as typed values in one DPreference store named
 * "SETTINGS", behind a single shared instance. Pref.init must run once with a context before
 * getInstance returns anything but null, and later init calls keep the first instance. Each
 * setting is a string key shared by a setter and a getter. When the key was never written, the
 * getter supplies a default, and some defaults depend on the API level or on isPremium. A few
 * checks combine a stored flag with isPremium and a runtime permission from PermissionUtil, and
 * the logo path setter also removes the file it replaces.
 */
package incredible.apps.screen.recorder.util;

import android.content.Context;
import android.os.Build;

import java.io.File;

import me.dozen.dpreference.DPreference;

public class Pref {


    /**
     * Set only by init and null until then, so every getInstance caller depends on init having run
     * earlier.
     */
    private static Pref _instance;

    /**
     * Creates the instance on the first call only; a later call with another context is ignored.
     */
    public static void init(Context appContext) {
        if (_instance == null) {
            _instance = new Pref(appContext);
        }
    }

    /**
     * Backing store for every key in the class, written and read only through this object.
     */
    private DPreference mPreference;

    public int getBrushColor() {
        // Returns -1 until a colour has been saved.
        return mPreference.getInt("brush-color", -1);
    }

    public void setBrushColor(int color) {
        mPreference.putInt("brush-color", color);
    }

    private Pref(Context appContext) {
        mPreference = new DPreference(appContext, "SETTINGS");
    }

    public static Pref getInstance() {
        return _instance;
    }

    /**
     * Writes "record-stop-off", the same key getStopOnLock reads. A getter and its setter must
     * keep identical key text, or the value written is never read back.
     */
    public void setStopOnLock(boolean set) {
        mPreference.putBoolean("record-stop-off", set);
    }

    public void setCameraAdjustable(boolean set) {
        mPreference.putBoolean("camera-adjustable", set);
    }

    public void setCameraOpacity(int opacity) {
        mPreference.putInt("camera-opacity", opacity);
    }

    public void setCameraWidth(int width) {
        mPreference.putInt("camera-width", width);
    }

    public void setCameraSize(int size) {
        mPreference.putInt("camera-size", size);
    }

    public void setCameraHeight(int height) {
        mPreference.putInt("camera-height", height);
    }

    public void setShowTouch(boolean set) {
        mPreference.putBoolean("show-touches", set);
    }

    public void setSmartView(boolean show) {
        mPreference.putBoolean("show-smart", show);
    }

    public void setShowDraw(boolean show) {
        mPreference.putBoolean("show-draw", show);
    }

    public void setShowCountdown(boolean set) {
        mPreference.putBoolean("show-countdown", set);
    }

    public void setHideFromRecents(boolean set) {
        mPreference.putBoolean("hide-from-recents", set);
    }

    public void setRecordingNotification(boolean set) {
        mPreference.putBoolean("recording-notification", set);
    }

    public void setRecordAudio(boolean set) {
        mPreference.putBoolean("record-audio", set);
    }

    public void setPauseResumeRecord(boolean set) {
        mPreference.putBoolean("record-pause", set);
    }

    public void setShowPauseDotRecord(boolean set) {
        mPreference.putBoolean("show-pause-dot", set);
    }

    public void setShowVideoSize(int size) {
        mPreference.putInt("video-size", size);
    }

    public void setShowWatermark(boolean show) {
        mPreference.putBoolean("show-watermark", show);
    }

    public void setUseSnipping(boolean set) {
        mPreference.putBoolean("use-snipping", set);
    }

    public void setUseCamera(boolean set) {
        mPreference.putBoolean("use-camera", set);
    }

    public void setFaceCamera(boolean show) {
        mPreference.putBoolean("face-camera", show);
    }


    public void setVideoFPS(int fps) {
        mPreference.putInt("video-fps", fps);
    }

    public void setVideoBitRate(int bitrate) {
        mPreference.putInt("video-bitrate", bitrate);
    }

    public void setCountdownTime(int time) {
        mPreference.putInt("countdown-time-sec", time);
    }

    public void setCameraEffect(int selectedCameraEffect) {
        mPreference.putInt("camera-effect", selectedCameraEffect);
    }

    public void setCanShowTimer(boolean isChecked) {
        mPreference.putBoolean("show-timer", isChecked);
    }

    public boolean getStopOnLock() {
        return mPreference.getBoolean("record-stop-off", false);
    }

    public int getCameraEffect() {
        return mPreference.getInt("camera-effect", 0);
    }

    public boolean getCameraAdjustable() {
        return mPreference.getBoolean("camera-adjustable", false);
    }

    public int getCameraOpacity() {
        return mPreference.getInt("camera-opacity", 255);
    }

    public int getCameraWidth() {
        // camera-width and camera-height both return -1 until a size has been stored, while
        // camera-size defaults to 20.
        return mPreference.getInt("camera-width", -1);
    }

    public int getCameraSize() {
        return mPreference.getInt("camera-size", 20);
    }

    public int getCameraHeight() {
        return mPreference.getInt("camera-height", -1);
    }


    public boolean getShowPauseDotRecord() {
        return mPreference.getBoolean("show-pause-dot", false);
    }

    public boolean getPauseResumeRecord() {
        // With nothing stored, this is true on API 23 (M) and below and false above it.
        return mPreference.getBoolean("record-pause", (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M));
    }

    public boolean getUseCamera() {
        return mPreference.getBoolean("use-camera", false);
    }

    public boolean canUseCamera(Context context) {
        // True only when the stored flag is set, isPremium holds and the camera permission is
        // granted at call time; getUseCamera reads the stored flag alone and ignores the last two.
        return mPreference.getBoolean("use-camera", false) && isPremium() && PermissionUtil.hasCameraPermission(context);
    }

    public boolean isFaceCamera() {
        return mPreference.getBoolean("face-camera", true);
    }

    public boolean getShowTouch() {
        // The default is true only below API 23 and when isPremium holds. The strict < here
        // differs from the <= in getPauseResumeRecord, so on API 23 itself the two defaults
        // differ.
        return mPreference.getBoolean("show-touches", Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&  isPremium());
    }
    public boolean getIsSmart() {
        return mPreference.getBoolean("show-smart", false);
    }

    public boolean getDraw() {
        return mPreference.getBoolean("show-draw", true);
    }

    public boolean getCanShowTimer() {
        return mPreference.getBoolean("show-timer", false);
    }

    public boolean getShowCountdown() {
        return mPreference.getBoolean("show-countdown", true);
    }

    public boolean getUseSnipping() {
        // With nothing stored, the result follows isPremium.
        return mPreference.getBoolean("use-snipping", isPremium());
    }

    public boolean getShowWatermark() {
        return mPreference.getBoolean("show-watermark", true);
    }

    public boolean getHideFromRecents() {
        return mPreference.getBoolean("hide-from-recents", false);
    }

    public boolean getRecordingNotification() {
        return mPreference.getBoolean("recording-notification", true);
    }

    public int getShowVideoSize() {
        return mPreference.getInt("video-size", 100);
    }

    public int getCountdownTime() {
        return mPreference.getInt("countdown-time-sec", 3);
    }

    public int getVideoBitRate() {
        return mPreference.getInt("video-bitrate", -1);
    }

    public int getVideoFPS() {
        // ScreenUtil.getRecordingInfo reads this as the recording frame rate; it is 25 until
        // changed.
        return mPreference.getInt("video-fps", 25);
    }

    public boolean isRecordAudio() {
        // The default is true only below API 23.
        return mPreference.getBoolean("record-audio", (Build.VERSION.SDK_INT < Build.VERSION_CODES.M));
    }

    public boolean canRecordAudio(Context context) {
        // Requires both the stored preference and a microphone permission granted at call time.
        return isRecordAudio() && PermissionUtil.hasMicPermission(context);
    }

    public boolean isPremium() {
        // Compares two fixed literals that never match, so the negation is true on every call, and
        // every default or check built on isPremium takes its premium branch.
        return !"release".equalsIgnoreCase("free");
    }

    public boolean isTextWatermark() {
        return mPreference.getBoolean("show-custom-text", true);
    }

    public void setTextWatermark(boolean set) {
        mPreference.putBoolean("show-custom-text", set);
    }

    public void setWaterTextFont(String value) {
        mPreference.putString("text-custom-font", value);
    }

    public void setWaterText(String value) {
        mPreference.putString("text-custom", value);
    }

    public void setWaterTextColor(int value) {
        mPreference.putInt("text-custom-color", value);
    }

    public void setWaterTextSize(int value) {
        mPreference.putInt("text-custom-size", value);
    }

    public void setWaterTextBgColor(int value) {
        mPreference.putInt("text-custom-bg", value);
    }

    public String getWaterTextFont() {
        return mPreference.getString("text-custom-font", "Beon.otf");
    }

    public String getWaterText() {
        return mPreference.getString("text-custom", "HD Screen Recorder");
    }

    public int getWaterTextColor() {
        // ARGB 0xffff0000 is fully opaque red.
        return mPreference.getInt("text-custom-color", 0xffff0000);
    }

    public int getWaterTextSize() {
        return mPreference.getInt("text-custom-size", 14);
    }

    public int getWaterTextBgColor() {
        // The alpha byte is 0, so the default background is fully transparent.
        return mPreference.getInt("text-custom-bg", 0x00ffffff);
    }


    public boolean isLogoWatermark() {
        return mPreference.getBoolean("show-custom-logo", true);
    }

    public void setLogoWatermark(boolean set) {
        mPreference.putBoolean("show-custom-logo", set);
    }

    public File getLogoPath() {
        // Returns null when no path was stored or the stored path no longer names an existing
        // file, so callers get either null or a file that existed at the check.
        String logoPath = mPreference.getString("logo-path", null);
        if (logoPath != null) {
            File file = new File(logoPath);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    public void setLogoPath(String logoPath) {
        // The file at the previously stored path is deleted before the new path is written, so the
        // new path must name a different file. A failing delete is swallowed and the new path is
        // stored anyway.
        try {
            File oldFile = getLogoPath();
            if (oldFile != null) {
                oldFile.delete();
            }
        } catch (Exception e) {
        }
        mPreference.putString("logo-path", logoPath);
    }

    public int getWaterLogoSize() {
        // Defaults to 60; setWaterLogoSize, at the end of the class, writes the same key.
        return mPreference.getInt("logo-custom-size", 60);
    }

    public void setLogoOpacity(int opacity) {
        mPreference.putInt("logo-opacity", opacity);
    }

    public int getLogoOpacity() {
        // logo-opacity, text-opacity and text-spacing each default to 100.
        return mPreference.getInt("logo-opacity", 100);
    }

    public void setTextOpacity(int opacity) {
        mPreference.putInt("text-opacity", opacity);
    }

    public int getTextOpacity() {
        return mPreference.getInt("text-opacity", 100);
    }

    public void setTextSpacing(int spacing) {
        mPreference.putInt("text-spacing", spacing);
    }

    public int getTextSpacing() {
        return mPreference.getInt("text-spacing", 100);
    }

    public void setWaterLogoSize(int value) {
        mPreference.putInt("logo-custom-size", value);
    }
}
