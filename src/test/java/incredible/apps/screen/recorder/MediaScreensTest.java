/*
 * Robolectric tests that drive the video player, the trimmer and the photo editor through their
 * real views, with native graphics enabled. Each test then checks what the screen produced: the
 * playback state and requested orientation, the trimmed file's container duration, or the
 * rewritten JPEG's pixels. Each test starts from setUp's application with permissions granted, and
 * the video tests first copy the bundled clip into the app's external files directory. The trimmer
 * tests poll with short sleeps between TestSupport.idle calls because the cut finishes away from
 * the test thread. The photo test checks its results right after each click or touch.
 */
package incredible.apps.screen.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import incredible.apps.screen.recorder.edit.PhotoEditActivity;
import incredible.apps.screen.recorder.overlay.SnippingView;
import incredible.apps.screen.recorder.video.VideoControllerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player, the trimmer and the photo editor, each driven through its own views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaScreensTest {
    /**
     * Set anew in setUp before every test; clip() and the photo test write their files under its
     * external files directory.
     */
    private android.app.Application app;

    @Before
    public void setUp() {
        app = TestSupport.freshApp();
        TestSupport.grantAll(app);
    }

    /** The 3 s, 5 fps test clip (a key frame every second) copied to a file. */
    private File clip() throws Exception {
        File file = new File(app.getExternalFilesDir(null), "clip.mp4");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("clip.mp4")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    @Test
    public void player_startsByItselfPausesAndGoesFullScreenAndBack() throws Exception {
        Uri uri = Uri.fromFile(clip());
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).setData(uri)).setup().get();
        VideoView video = activity.findViewById(R.id.videoSurface);
        View loading = activity.findViewById(R.id.loading);
        // The shadow records the URI handed to the VideoView, which shows that the intent's data
        // reached the player unchanged.
        assertEquals(uri.toString(), shadowOf(video).getVideoURIString());

        // Once the clip is prepared, playback starts by itself with the controller at the clip's length.
        TestSupport.idle(0);
        ViewGroup container = activity.findViewById(R.id.videoSurfaceContainer);
        // The controller is taken as the container's last child. The test relies on its child
        // order: child 0 is play/pause, child 3 is the total length text and the last child is
        // full screen.
        VideoControllerView controller = (VideoControllerView) container.getChildAt(container.getChildCount() - 1);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, controller.getVisibility());
        // "00:03" is the clip's 3 s length in minutes and seconds.
        assertEquals("00:03", ((TextView) controller.getChildAt(3)).getText().toString());

        // Controller's play/pause pauses, the big play icon shows and resumes.
        controller.getChildAt(0).performClick();
        View playIcon = activity.findViewById(R.id.icon_video_play);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, playIcon.getVisibility());
        playIcon.performClick();
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, playIcon.getVisibility());

        // Full screen, then back returns to portrait, and a second back closes the player.
        controller.getChildAt(controller.getChildCount() - 1).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The first back only leaves full screen, so the activity must still be running
        // afterwards.
        activity.findViewById(R.id.action_back).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.action_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trimmer_savesTheChosenRangeAndOpensThePlayer() throws Exception {
        File src = clip();
        TrimmerActivity activity = Robolectric.buildActivity(TrimmerActivity.class,
                new Intent(app, TrimmerActivity.class).setData(Uri.fromFile(src))).setup().get();
        ViewGroup trimmer = activity.findViewById(R.id.timeLine);
        // Children 2 and 4 of the timeline are the start and end bars; the end bar begins at the
        // clip's 3000 ms length.
        SeekBar startBar = (SeekBar) trimmer.getChildAt(2);
        SeekBar endBar = (SeekBar) trimmer.getChildAt(4);
        assertEquals(3000, endBar.getProgress());
        // Arrow keys move each bar by 150 ms: start 1050 ms, end 1950 ms.
        for (int i = 0; i < 7; i++) {
            press(startBar, KeyEvent.KEYCODE_DPAD_RIGHT);
            press(endBar, KeyEvent.KEYCODE_DPAD_LEFT);
        }
        // Seven presses of 150 ms each give start 0 + 1050 = 1050 and end 3000 − 1050 = 1950,
        // leaving 900 ms between the bars.
        assertEquals(1050, startBar.getProgress());
        assertEquals(1950, endBar.getProgress());

        activity.findViewById(R.id.action_save).performClick();
        Intent started = null;
        // Waits up to about 5 s of uptime for the player intent, sleeping 20 ms per round so the
        // background cut has time to write its file.
        for (long end = SystemClock.uptimeMillis() + 5000; started == null && SystemClock.uptimeMillis() < end; ) {
            Thread.sleep(20);
            TestSupport.idle(100);
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("player not opened", started);
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The parent-name checks confirm that the output lands in Movies/ScreenRecordingHD.
        File out = new File(started.getData().getPath());
        assertEquals("ScreenRecordingHD", out.getParentFile().getName());
        assertEquals("Movies", out.getParentFile().getParentFile().getName());
        try (IsoFile iso = new IsoFile(out)) {
            MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
            // Duration divided by timescale gives seconds. At 5 fps, the frames at 1.0, 1.2, 1.4,
            // 1.6 and 1.8 s fall in the range, and 5 × 0.2 s = 1.0 s.
            double seconds = header.getDuration() / (double) header.getTimescale();
            // The cut starts on the key frame at 1.0 s and keeps frames before 1.95 s.
            assertEquals(1.0, seconds, 0.05);
        }
    }

    @Test
    public void trimmer_aFailedCutShowsTheErrorAndStopsPolling() throws Exception {
        File src = clip();
        TrimmerActivity activity = Robolectric.buildActivity(TrimmerActivity.class,
                new Intent(app, TrimmerActivity.class).setData(Uri.fromFile(src))).setup().get();
        // The video is deleted elsewhere while the trimmer shows it: the cut fails.
        assertTrue(src.delete());
        // Save is clicked after the source file is gone, so the cut runs against a missing input.
        activity.findViewById(R.id.action_save).performClick();
        String failure = app.getString(R.string.alert_title_failure);
        // Up to 250 rounds of 20 ms wait for the failure title; the assert after the loop turns a
        // timeout into a mismatch.
        for (int i = 0; i < 250 && !failure.equals(dialogTitle()); i++) {
            Thread.sleep(20);
            TestSupport.idle(100);
        }
        assertEquals(failure, dialogTitle());
        // Extra idle time gives any re-posted progress runnable a chance to be queued before the
        // handler is inspected.
        TestSupport.idle(1000);
        // mhHandler and mRunnable are private fields read by reflection. Once the failure is
        // shown, mRunnable must no longer be queued on the handler.
        Handler handler = ReflectionHelpers.getField(activity, "mhHandler");
        assertFalse("progress still polled", handler.hasCallbacks(ReflectionHelpers.<Runnable>getField(activity, "mRunnable")));
    }

    private static String dialogTitle() {
        // Returns null while no alert dialog has been shown, so the polling loop keeps going
        // instead of throwing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static void press(View view, int keyCode) {
        // Down then up make one full key press on the given view.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void photoEditor_dragsAnAreaAndSavesTheImageBack() throws Exception {
        // An 80×60 bitmap of 4 px vertical stripes, black where x is a multiple of 8 and white
        // between. A blur mixes the stripes to grey, while untouched pixels stay near black or
        // white.
        Bitmap stripes = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(stripes);
        Paint paint = new Paint();
        for (int x = 0; x < 80; x += 4) {
            paint.setColor(x % 8 == 0 ? Color.BLACK : Color.WHITE);
            canvas.drawRect(x, 0, x + 4, 60, paint);
        }
        File file = new File(app.getExternalFilesDir(null), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            stripes.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Kept so the test can later show that saving changed the file.
        byte[] before = Files.readAllBytes(file.toPath());

        PhotoEditActivity activity = Robolectric.buildActivity(PhotoEditActivity.class,
                new Intent(app, PhotoEditActivity.class).setData(Uri.fromFile(file))).setup().get();
        // Found by searching the decor view, since the test has no id to look it up by.
        SnippingView snipping = findSnipping(activity.getWindow().getDecorView());
        int w = snipping.getWidth();
        int h = snipping.getHeight();
        assertTrue(w > 0 && h > 0);
        // The image being edited is the first child of the SnippingView's parent.
        ImageView image = (ImageView) ((ViewGroup) snipping.getParent()).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Drag over the left half of the image.
        touch(snipping, MotionEvent.ACTION_DOWN, 0.1f * w, 0.1f * h);
        touch(snipping, MotionEvent.ACTION_MOVE, 0.3f * w, 0.5f * h);
        touch(snipping, MotionEvent.ACTION_UP, 0.5f * w, 0.9f * h);
        // The image now shows the dragged area (bitmap x 8..40, y 6..54) blurred, the rest as it was.
        Bitmap edited = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The edit installs a different bitmap object, and that bitmap keeps the 80 px width.
        assertTrue(edited != shown);
        assertEquals(80, edited.getWidth());
        // Tolerance 0: outside the area, the in-memory result must match the shown pixels exactly.
        assertBlurred(edited, shown, 0);

        // Save in the action bar.
        assertTrue(activity.getWindow().getDecorView().findViewById(R.id.edit_action_save).performClick());
        // Save must report RESULT_OK and finish the activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // Save rewrote the file as a JPEG (quality 100) of the blurred image.
        byte[] after = Files.readAllBytes(file.toPath());
        assertFalse(Arrays.equals(before, after));
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, after[0]);
        assertEquals((byte) 0xD8, after[1]);
        Bitmap saved = BitmapFactory.decodeByteArray(after, 0, after.length);
        assertEquals(80, saved.getWidth());
        assertEquals(60, saved.getHeight());
        // Tolerance 12 allows for JPEG re-encoding error outside the blurred area.
        assertBlurred(saved, shown, 12);
    }

    /** Stripes mixed to grey well inside the dragged area; well outside, the shown pixels (within tolerance). */
    private static void assertBlurred(Bitmap image, Bitmap shown, int tolerance) {
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 80; x++) {
                int red = Color.red(image.getPixel(x, y));
                // The inner box x 11..37, y 9..51 lies 3 px inside the dragged area x 8..40, y
                // 6..54. There, red must lie strictly between 40 and 215, so neither black 0 nor
                // white 255.
                if (x > 10 && x < 38 && y > 8 && y < 52) {
                    assertTrue(x + "," + y + ": " + red, red > 40 && red < 215);
                } else if (x < 6 || x > 42 || y < 4 || y > 56) {
                    assertEquals(x + "," + y, Color.red(shown.getPixel(x, y)), red, tolerance);
                }
            }
        }
    }

    /**
     * Depth-first search that returns the first SnippingView in child order, or null if the tree
     * holds none.
     */
    private static SnippingView findSnipping(View view) {
        if (view instanceof SnippingView) {
            return (SnippingView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SnippingView found = findSnipping(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, and meta state is 0. The event goes straight to
        // the view rather than through the window.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
