/*
 * Helpers for overlay window types, RenderScript blurring, a short vibration, dp-to-pixel
 * conversion and the output sizes for screen capture and recording. The size path reads the real
 * display metrics, the orientation and the high-quality CamcorderProfile. It then passes them to
 * calculateScreenInfo or calculateRecordingInfo, which hold no state and work on plain numbers.
 * Those return the immutable ScreenInfo or RecordingInfo holders. The recording path also takes
 * its frame rate from Pref, so Pref.init must have run first.
 */
package incredible.apps.screen.recorder.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.CamcorderProfile;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtil {

    private ScreenUtil() {
    }

    /**
     * From API 26 (O), each of these three methods returns TYPE_APPLICATION_OVERLAY; below that,
     * each returns its own legacy system window type, hence the suppressed inlined-constant lint
     * warning.
     */
    @SuppressLint("InlinedApi")
    public static int getErrorType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    }

    @SuppressLint("InlinedApi")
    public static int getAlertType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    @SuppressLint("InlinedApi")
    public static int getOverlayType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
    }

    /**
     * Returns a new full-size ARGB_8888 bitmap in which the blurArea region is blurred and the
     * rest is copied from the source. It returns null when blurArea is null or the region's right
     * or bottom edge passes the bitmap's width or height. Example: a 1080x1920 bitmap with area
     * (100,200)-(500,600) gives a 400x400 crop, which is blurred and painted back at (100,200).
     */
    public static Bitmap getBlurBitmap(Activity activity, Bitmap bitmap,
            Rect blurArea) {
        if (blurArea == null
                || bitmap.getWidth() < blurArea.left + blurArea.width()
                || bitmap.getHeight() < blurArea.top + blurArea.height()) {
            return null;
        }

        Bitmap compOut = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap bitmapCropped = Bitmap.createBitmap(bitmap, blurArea.left,
                blurArea.top, blurArea.width(), blurArea.height());

        Bitmap blurredBitmapPartial = fastBlur(activity, bitmapCropped);
        Canvas canvas = new Canvas(compOut);

        Matrix matrix = new Matrix();

        // The source is drawn first with an identity matrix, so the blurred piece drawn second
        // covers only its own region.
        canvas.drawBitmap(bitmap, matrix, null);

        canvas.drawBitmap(blurredBitmapPartial, blurArea.left, blurArea.top,
                null);

        // Logs the blurred piece's size and the result's size at error level.
        Logger.e("onPictureCaptured 1:", blurredBitmapPartial.getWidth() + ":"
                + blurredBitmapPartial.getHeight());
        Logger.e("onPictureCaptured 2:",
                compOut.getWidth() + ":" + compOut.getHeight());
        return compOut;
    }

    /**
     * Blurs the whole bitmap with a fresh RenderScript context that is destroyed before returning.
     * The radius 24.9 stays just under the 25 maximum that ScriptIntrinsicBlur accepts, and U8_4
     * matches the four-byte ARGB_8888 pixels.
     */
    private static Bitmap fastBlur(Activity activity, Bitmap sentBitmap) {

        Bitmap output = Bitmap.createBitmap(sentBitmap.getWidth(),
                sentBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        RenderScript rs = RenderScript.create(activity);

        Allocation input = Allocation.createFromBitmap(rs, sentBitmap);
        Allocation outputAllocation = Allocation.createFromBitmap(rs, output);

        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs,
                Element.U8_4(rs));

        script.setInput(input);
        script.setRadius(24.9f);
        script.forEach(outputAllocation);

        // The blur writes into the allocation; this copy brings the pixels back into the bitmap
        // before the context is destroyed.
        outputAllocation.copyTo(output);

        rs.destroy();

        return output;
    }


    /**
     * Runs the same RenderScript steps as fastBlur, but with radius 20 and the element taken from
     * the output allocation; returns a new ARGB_8888 bitmap the size of src.
     */
    public static Bitmap blur(Activity activity, Bitmap src) {

        Bitmap bitmap = Bitmap.createBitmap(
                src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        RenderScript renderScript = RenderScript.create(activity);

        Allocation input = Allocation.createFromBitmap(renderScript, src);
        Allocation output = Allocation.createFromBitmap(renderScript, bitmap);
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, output.getElement());

        float radius = 20f;
        script.setInput(input);
        script.setRadius(radius);
        script.forEach(output);

        output.copyTo(bitmap);
        renderScript.destroy();

        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void runVibrateDot(Context context) {
        // API 26 and up get a 100 ms one-shot at amplitude 10 on the 1–255 scale; older versions
        // use the plain 100 ms call at the device's default strength.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(100, 10));
        } else {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
        }
    }

    /**
     * Takes the real screen height in pixels, system bars included, minus 100 dp converted with
     * the density. Example: 1920 px at density 3.0 gives 1920 - 300 = 1620.
     */
    public static int getDisplayScreenInfo(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(metrics);
        return (int) (metrics.heightPixels - (100 * metrics.density));
    }

    public static ScreenInfo getScreenInfo(Context context) {
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(metrics);
        final int displayWidth = metrics.widthPixels;
        final int displayHeight = metrics.heightPixels;
        int displayDensity = metrics.densityDpi;
        Logger.d("getScreenInfo:Display size: %s x %s @ %s", displayWidth,
                displayHeight, displayDensity);

        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        Logger.d("getScreenInfo:Display landscape: %s", landscape);

        // Uses the QUALITY_HIGH profile. When get returns null, both sizes become -1, which
        // calculateScreenInfo treats as no camera limit.
        final CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        final int cameraWidth = camcorderProfile != null ? camcorderProfile.videoFrameWidth : -1;
        final int cameraHeight = camcorderProfile != null ? camcorderProfile.videoFrameHeight : -1;
        Logger.d("getScreenInfo:Camera size: %s x %s ", cameraWidth, cameraHeight);

        return calculateScreenInfo(displayWidth, displayHeight, displayDensity, landscape,
                cameraWidth, cameraHeight);
    }

    /**
     * Package-private and free of Android calls, so it can be fed plain numbers. In portrait the
     * camera width and height are swapped before comparing. With no profile, or a camera at least
     * as large as the display on both axes, the display size is returned. Otherwise one axis is
     * set to the camera's and the other is scaled by the display aspect, with integer truncation.
     * Example: a portrait 1440x2560 display with a 1920x1080 camera orients to 1080x1920, fails
     * the check and yields 1080 x (2560*1080/1440 = 1920).
     */
    static ScreenInfo calculateScreenInfo(int displayWidth, int displayHeight, int displayDensity,
            boolean landscape, int cameraWidth, int cameraHeight) {

        if (cameraWidth == -1 && cameraHeight == -1) {
            return new ScreenInfo(displayWidth, displayHeight,
                    displayDensity);
        }

        final int orientedCameraWidth = landscape ? cameraWidth : cameraHeight;
        final int orientedCameraHeight = landscape ? cameraHeight : cameraWidth;
        if (orientedCameraWidth >= displayWidth
                && orientedCameraHeight >= displayHeight) {
            return new ScreenInfo(displayWidth, displayHeight,
                    displayDensity);
        }

        // Additional resize is required to fit the camera resolution.
        int resultWidth, resultHeight;

        // Landscape pins the height to the camera's and portrait pins the width. Example: a
        // 2560x1440 landscape display with a 1080-high camera gives 2560*1080/1440 = 1920 wide.
        if (landscape) {
            resultWidth = displayWidth * orientedCameraHeight / displayHeight;
            resultHeight = orientedCameraHeight;
        } else {
            resultWidth = orientedCameraWidth;
            resultHeight = displayHeight * orientedCameraWidth / displayWidth;
        }
        return new ScreenInfo(resultWidth, resultHeight, displayDensity);
    }

    /**
     * percent scales the display before it is matched against the camera. The frame rate comes
     * from Pref.getVideoFPS, not from the profile.
     */
    public static RecordingInfo getRecordingInfo(Context context, int percent) {
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(metrics);
        final int displayWidth = metrics.widthPixels;
        final int displayHeight = metrics.heightPixels;
        int displayDensity = metrics.densityDpi;
        Logger.d("getRecordingInfo:Display size: %s x %s @ %s", displayWidth,
                displayHeight, displayDensity);

        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        Logger.d("getRecordingInfo:Display landscape: %s", landscape);

        final CamcorderProfile camcorderProfile = CamcorderProfile
                .get(CamcorderProfile.QUALITY_HIGH);
        final int cameraWidth = camcorderProfile != null ? camcorderProfile.videoFrameWidth : -1;
        final int cameraHeight = camcorderProfile != null ? camcorderProfile.videoFrameHeight : -1;
        int cameraFramerate = Pref.getInstance().getVideoFPS();
        Logger.d("getRecordingInfo:Camera size: %s x %s framerate: %s", cameraWidth,
                cameraHeight, cameraFramerate);

        return calculateRecordingInfo(displayWidth, displayHeight, displayDensity,
                landscape,
                cameraWidth, cameraHeight, cameraFramerate,
                percent);
    }

    /**
     * Applies the same rule as calculateScreenInfo to the display scaled by sizePercentage with
     * integer division. Example: 1440x2560 at 50 gives 720x1280, which a 1080x1920 oriented camera
     * covers, so 720x1280 is returned unchanged. The resize branch divides by scaledHeight or
     * scaledWidth, so whenever a profile exists, sizePercentage must keep them above zero.
     */
    static RecordingInfo calculateRecordingInfo(int displayWidth, int displayHeight,
            int displayDensity, boolean landscape,
            int cameraWidth, int cameraHeight, int cameraFramerate,
            int sizePercentage) {

        int scaledWidth = (displayWidth * sizePercentage) / 100;
        int scaledHeight = (displayHeight * sizePercentage) / 100;

        if (cameraWidth == -1 && cameraHeight == -1) {
            return new RecordingInfo(scaledWidth, scaledHeight,
                    cameraFramerate, displayDensity);
        }

        final int orientedCameraWidth = landscape ? cameraWidth : cameraHeight;
        final int orientedCameraHeight = landscape ? cameraHeight : cameraWidth;
        if (orientedCameraWidth >= scaledWidth
                && orientedCameraHeight >= scaledHeight) {
            return new RecordingInfo(scaledWidth, scaledHeight,
                    cameraFramerate, displayDensity);
        }

        // Additional resize is required to fit the camera resolution.
        int resultWidth, resultHeight;

        if (landscape) {
            resultWidth = scaledWidth * orientedCameraHeight / scaledHeight;
            resultHeight = orientedCameraHeight;
        } else {
            resultWidth = orientedCameraWidth;
            resultHeight = scaledHeight * orientedCameraWidth / scaledWidth;
        }
        return new RecordingInfo(resultWidth, resultHeight, cameraFramerate,
                displayDensity);
    }

    /**
     * Immutable result of calculateRecordingInfo, with package-private constructors, so only this
     * package creates instances.
     */
    public static final class RecordingInfo {

        public final int width;
        public final int height;
        public final int density;
        public final int frameRate;

        /**
         * The parameter order is width, height, frameRate, density, unlike the field order, so
         * swapping the last two ints at a call site would still compile.
         */
        RecordingInfo(int width, int height, int frameRate, int density) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.density = density;
        }
    }

    public static final class ScreenInfo {

        public final int width;
        public final int height;
        public final int density;

        ScreenInfo(int width, int height, int density) {
            this.width = width;
            this.height = height;
            this.density = density;
        }
    }

    /**
     * Converts dp to pixels with the current display metrics and truncates the float. Example: 10
     * dp at density 2.625 gives 26.25, which becomes 26.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

}
