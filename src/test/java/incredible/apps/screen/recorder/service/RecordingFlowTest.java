/*
 * Drives the recording flow end to end under Robolectric: the record button, the screen-capture
 * consent, the RecordService that shows the control overlay, the countdown, recording, pause and
 * resume, stop, and the indexed video or screenshot that results. The helpers build on each other:
 * answerConsent, then showOverlay, then startRecording. Controls are found by searching, newest
 * first, the windows the shadow window manager holds. The clock moves only when a test idles the
 * main looper, so steps idle for the delays the overlay and countdown need. Background work is
 * awaited by polling the FileHelper index. tearDown hides the overlay views and restores the
 * purchase flag.
 */
package incredible.apps.screen.recorder.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import incredible.apps.screen.recorder.MainActivity;
import incredible.apps.screen.recorder.R;
import incredible.apps.screen.recorder.ScreenRecorderApp;
import incredible.apps.screen.recorder.ShortcutLaunchActivity;
import incredible.apps.screen.recorder.TestSupport;
import incredible.apps.screen.recorder.db.FileHelper;
import incredible.apps.screen.recorder.db.RecordedFile;
import incredible.apps.screen.recorder.overlay.CountDownView;
import incredible.apps.screen.recorder.overlay.PausedView;
import incredible.apps.screen.recorder.overlay.SimpleDrawView;
import incredible.apps.screen.recorder.overlay.SnippingView;
import incredible.apps.screen.recorder.overlay.WaterMarkViewOverlay;
import incredible.apps.screen.recorder.util.Pref;
import incredible.apps.screen.recorder.util.ScreenUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingFlowTest {
    /**
     * The static purchase flag is copied when the test object is built, so tearDown can put it
     * back after a test that changes it.
     */
    private final boolean purchased = ScreenRecorderApp.isPurchased;
    private Application app;
    private ServiceController<RecordService> service;

    @Before
    public void setUp() {
        app = TestSupport.freshApp();
        // This grants storage, audio and camera permissions and allows overlays; without the
        // overlay grant, the record button asks for no consent.
        TestSupport.grantAll(app);
    }

    @After
    public void tearDown() {
        ScreenRecorderApp.isPurchased = purchased;
        WaterMarkViewOverlay.hideView();
        PausedView.hideView();
        CountDownView.hideView();
    }

    /** Opens the main screen, taps record and answers the capture consent with the given result. */
    private MainActivity answerConsent(int result) {
        // setup() creates, starts and resumes the main activity; the one-second idle lets start-up
        // work posted to the main looper run before the tap.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle(1000);
        activity.findViewById(R.id.fab_record).performClick();
        // The record tap must start an activity for result, the capture consent; if it does not,
        // consent is null and the next line throws.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, result, new Intent());
        return activity;
    }

    /** Record and consent OK, then runs the service the app started: the overlay shows. */
    private MainActivity showOverlay() {
        MainActivity activity = answerConsent(Activity.RESULT_OK);
        // Robolectric records started services without running them, so the intent the app started
        // is used to build RecordService and deliver one start command (flags 0, start id 1) by
        // hand.
        service = Robolectric.buildService(RecordService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // One second of looper time lets the service add its overlay window.
        TestSupport.idle(1000);
        return activity;
    }

    /** Start on the overlay, then past the countdown. */
    private void startRecording() {
        click(R.id.record_overlay_start);
        // Six seconds covers the countdown; the first test shows the recording controls appear by
        // the fourth second.
        TestSupport.idle(6000);
    }

    private List<View> windows() {
        ShadowWindowManagerImpl shadow = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // These are the views added through WindowManager, in the order they were added, so the
        // last one is the newest.
        return shadow.getViews();
    }

    private View topWindow() {
        List<View> views = windows();
        // This throws when no window is open.
        return views.get(views.size() - 1);
    }

    /** The view with the id in the topmost window that has one, or null. */
    private View find(int id) {
        List<View> views = windows();
        // The search runs from the newest window back, so an id that appears in a newer window
        // wins over the same id in an older one.
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i).findViewById(id);
            if (v != null) return v;
        }
        return null;
    }

    private void click(int id) {
        // This throws if no window holds the id. idle(0) runs tasks that are already due without
        // moving the clock.
        find(id).performClick();
        TestSupport.idle(0);
    }

    private static void touch(View view, int action, float x, float y, long time) {
        // The down time and event time are the same, and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /**
     * Waits for the stopped recording to be scanned and indexed (its thumbnail is read on a background thread). Each
     * test that stops a recording waits so, so that no session work outlives its test and runs into the next one.
     */
    private RecordedFile awaitVideo() throws InterruptedException {
        // Each round sleeps 100 ms of real time so background threads can finish, then idles the
        // looper so work they posted back runs. That gives 50 rounds, about five seconds of wall
        // time. If nothing arrives, get(0) throws.
        for (int i = 0; i < 50 && FileHelper.getInstance().getAllVideoList().isEmpty(); i++) {
            Thread.sleep(100);
            TestSupport.idle(1000);
        }
        return FileHelper.getInstance().getAllVideoList().get(0);
    }

    /** Waits until the index holds count screenshots; returns the newest. */
    private RecordedFile awaitImage(int count) throws InterruptedException {
        // Up to 30 rounds of 20 ms. The count must then match exactly, and position 0 is the
        // newest shot.
        for (int i = 0; i < 30 && FileHelper.getInstance().getAllImageList().size() < count; i++) {
            Thread.sleep(20);
            TestSupport.idle(1000);
        }
        assertEquals(count, FileHelper.getInstance().getAllImageList().size());
        return FileHelper.getInstance().getAllImageList().get(0);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** What the recording's status notification says (running, paused...). */
    private String status() {
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            // Only the notification on the "status" channel counts; the method returns null when
            // there is none.
            if ("status".equals(n.getChannelId())) return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return null;
    }

    @Test
    public void recording_countdownThenRecordStopGivesIndexedVideoAndCapturedNotification() throws Exception {
        // After an OK consent, the main activity finishes itself once the service is started.
        assertTrue(showOverlay().isFinishing());
        click(R.id.record_overlay_start);
        TextView label = (TextView) find(R.id.record_overlay_recording);
        View stopButtons = find(R.id.record_overlay_stop_buttons);
        // "3..." at 2 s and "2..." at 3 s while not recording; "1..." at 4 s, in the step that fades into recording.
        TestSupport.idle(2000);
        assertEquals("3...", label.getText().toString());
        assertFalse(stopButtons.isShown());
        TestSupport.idle(1000);
        assertEquals("2...", label.getText().toString());
        assertFalse(stopButtons.isShown());
        TestSupport.idle(1000);
        assertEquals("1...", label.getText().toString());
        assertTrue(stopButtons.isShown());
        // Four more seconds of recording give the file data before the stop.
        TestSupport.idle(4000);
        click(R.id.record_overlay_stop);

        RecordedFile video = awaitVideo();
        // Videos go into a ScreenRecordingHD folder under the public Movies directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "ScreenRecordingHD");
        assertEquals(dir.getAbsolutePath(), new File(video.getPath()).getParent());
        assertTrue(new File(video.getPath()).isFile());
        ScreenUtil.RecordingInfo info = ScreenUtil.getRecordingInfo(app, 100);
        // The stored resolution is the RecordingInfo the app computes with 100 as its second
        // argument, written as width, "X", height.
        assertEquals(info.width + "X" + info.height, video.getResolution());
        assertTrue(video.getDuration() > 0);
        // The same notification id now holds the captured notice, which has three actions; the
        // third one is the delete action used later.
        Notification captured = shadowOf(notifications()).getNotification(RecordingSession.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.notification_captured_title),
                captured.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(3, captured.actions.length);
    }

    @Test
    public void recording_consentCancelledStartsNothing() {
        MainActivity activity = answerConsent(Activity.RESULT_CANCELED);
        // A cancelled consent starts no service, and the main activity stays open.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.isFinishing());
        // Started with a cancelled result all the same, the service stops itself.
        Intent cancelled = RecordService.newIntent(app, Activity.RESULT_CANCELED, new Intent());
        assertTrue(shadowOf(Robolectric.buildService(RecordService.class, cancelled).create().startCommand(0, 1).get()).isStoppedBySelf());
    }

    @Test
    public void recording_stopRightAtTheStartEndsTheSession() {
        showOverlay();
        click(R.id.record_overlay_start);
        String running = app.getString(R.string.notification_recording_running);
        // Runs one task at a time, up to 1000, until the status reads running, so the stop comes
        // with no clock time passed.
        for (int i = 0; i < 1000 && !running.equals(status()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // No time has passed since the recorder started, so it has no data and its stop throws, as on a device.
        click(R.id.record_overlay_stop);
        // Even though the recorder's stop fails, the overlay is removed and the service stops
        // itself.
        assertNull(find(R.id.record_overlay_stop));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void recording_recordButtonStopsTheRunningService() throws Exception {
        showOverlay();
        startRecording();
        // The main screen asks ActivityManager what runs; Robolectric's list is set by hand.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RecordService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // This clears starts recorded earlier in the test so they cannot be mistaken for anything
        // this tap starts.
        shadowOf(app).clearNextStartedActivities();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.fab_record).performClick();
        // When the service is listed as running, the record tap stops it instead of asking for
        // consent again.
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The system then destroys the service: the recording is saved and the overlay goes.
        service.destroy();
        assertTrue(awaitVideo().getDuration() > 0);
        // Once the service is destroyed, the overlay's stop button no longer appears in any
        // window.
        assertNull(find(R.id.record_overlay_stop));
    }

    @Test
    public void captureConsent_isNotAskedWithoutTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.fab_record).performClick();
        // Without the overlay permission, no consent is asked; a dialog titled with the permission
        // string is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.notification_permission),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        // The shortcut has no dialog: it posts the permission notification instead.
        Activity shortcut = Robolectric.buildActivity(ShortcutLaunchActivity.class).setup().get();
        assertNull(shadowOf(shortcut).getNextStartedActivityForResult());
        // Exactly one notification is posted: the shortcut's permission notice.
        assertEquals(1, shadowOf(notifications()).size());
        assertEquals(app.getString(R.string.notification_permission), shadowOf(notifications())
                .getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void cancel_removesTheOverlayAndEndsTheService() {
        showOverlay();
        click(R.id.record_overlay_cancel);
        // One second of looper time lets the cancel finish before the checks.
        TestSupport.idle(1000);
        assertNull(find(R.id.record_overlay_start));
        // The overlay's start button is gone from every window, and the service has stopped
        // itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** The size of the JPEG in the file, read from its bytes. */
    private static String jpegSize(String path) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the image's size is read and no bitmap is built. The
        // result uses a lowercase "x", unlike the "X" in the stored resolution.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options.outWidth + "x" + options.outHeight;
    }

    @Test
    public void screenshotAndSnip_saveScreenSizedAndRectangleSizedJpegs() throws Exception {
        screenshotAndSnip();
        // Each shot's worker thread ends once the shot is saved.
        for (int i = 0; i < 50 && shotWorkerAlive(); i++) {
            Thread.sleep(20);
        }
        assertFalse(shotWorkerAlive());
    }

    private static boolean shotWorkerAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The worker is found by its thread name among all live threads.
            if (thread.getName().equals("screen_recording") && thread.isAlive()) return true;
        }
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotAndSnip_underNativeGraphicsToo() throws Exception {
        // Native graphics draw pixels: the shot's top left is the main screen's action bar.
        int bar = app.getColor(R.color.primary_normal);
        byte[] jpeg = Files.readAllBytes(new File(screenshotAndSnip()).toPath());
        // JPEG compression shifts colours slightly, so red and blue are compared with a tolerance
        // of 8; the pixel at (5, 5) lies in the action bar.
        int got = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(5, 5);
        assertEquals(Color.red(bar), Color.red(got), 8);
        assertEquals(Color.blue(bar), Color.blue(got), 8);
        // The overlay's window fits its controls: each label stays on one line.
        assertEquals(1, ((TextView) find(R.id.record_overlay_cancel)).getLineCount());
        assertEquals(1, ((TextView) find(R.id.record_overlay_draw)).getLineCount());
    }

    /** Screenshot, then a snip from (50,60) to (200,300), both from the overlay's buttons; gives the shot's path. */
    private String screenshotAndSnip() throws Exception {
        showOverlay();
        click(R.id.record_overlay_screenshot);
        RecordedFile shot = awaitImage(1);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ScreenRecordingHD");
        // Screenshots go into a ScreenRecordingHD folder under the public Pictures directory, and
        // each must be a screen-sized .jpg.
        assertEquals(dir.getAbsolutePath(), new File(shot.getPath()).getParent());
        assertTrue(shot.getPath().endsWith(".jpg"));
        ScreenUtil.ScreenInfo screen = ScreenUtil.getScreenInfo(app);
        assertEquals(screen.width + "x" + screen.height, jpegSize(shot.getPath()));
        // After the shot, the overlay's buttons are shown again.
        assertTrue(find(R.id.record_overlay_buttons).isShown());

        click(R.id.record_overlay_snipping);
        View snipping = topWindow();
        assertTrue(snipping instanceof SnippingView);
        // Touch times start from the current uptime so the gesture lines up with the looper clock.
        long t = SystemClock.uptimeMillis();
        touch(snipping, MotionEvent.ACTION_DOWN, 50, 60, t);
        touch(snipping, MotionEvent.ACTION_MOVE, 120, 200, t + 10);
        touch(snipping, MotionEvent.ACTION_UP, 200, 300, t + 20);
        // Lifting the finger closes the snipping window.
        assertFalse(windows().contains(snipping));
        // The snip covers 200 - 50 = 150 by 300 - 60 = 240 pixels, taken from the down and up
        // points; the move in between does not change the size.
        assertEquals("150x240", jpegSize(awaitImage(2).getPath()));
        assertTrue(find(R.id.record_overlay_buttons).isShown());
        return shot.getPath();
    }

    /** The text of the on-screen recording timer ("00:05"), or null when none shows. */
    private String timer() {
        for (View v : windows()) {
            // The timer is a top-level TextView window whose text is digits, a colon and two
            // digits, such as "00:05".
            if (v instanceof TextView && ((TextView) v).getText().toString().matches("\\d+:\\d\\d")) {
                return ((TextView) v).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void pauseResume_dotAndTimerFollowAndThePausedSpanIsLeftOut() throws Exception {
        // These settings enable pausing, the pause dot and the on-screen timer, which the checks
        // below depend on.
        Pref.getInstance().setPauseResumeRecord(true);
        Pref.getInstance().setShowPauseDotRecord(true);
        Pref.getInstance().setCanShowTimer(true);
        showOverlay();
        startRecording();
        long started = SystemClock.uptimeMillis();
        TestSupport.idle(3000);
        int windowCount = windows().size();
        long pausedAt = SystemClock.uptimeMillis();
        // Pausing adds exactly one window, the pause dot, and resuming removes it.
        click(R.id.record_overlay_pause_resume);
        assertEquals(windowCount + 1, windows().size());
        String shown = timer();
        TestSupport.idle(10000);
        // Over ten seconds of pause, the timer text must not change.
        assertEquals(shown, timer());
        long resumedAt = SystemClock.uptimeMillis();
        click(R.id.record_overlay_pause_resume);
        assertEquals(windowCount, windows().size());
        TestSupport.idle(2000);
        // Two seconds after resuming, the timer has moved on.
        assertNotEquals(shown, timer());
        long stoppedAt = SystemClock.uptimeMillis();
        click(R.id.record_overlay_stop);

        // Recording began at or before 'started': without the pause it would last at least stoppedAt - started.
        long duration = awaitVideo().getDuration();
        // The active time is 3000 ms before the pause plus 2000 ms after the resume, 5000 ms in
        // all, while the full span is about 15000 ms. The video must be at least the active time
        // and shorter than the full span, which shows the 10 s pause was left out.
        long active = (pausedAt - started) + (stoppedAt - resumedAt);
        assertTrue(duration + " vs " + active, duration >= active && duration < stoppedAt - started);
    }

    private void broadcast(String action, boolean withToken) {
        // The broadcast goes only to the app's own package, and the token extra is added only when
        // asked for.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        if (withToken) intent.putExtra(RecordService.EXTRA_ACTION_TOKEN, RecordService.ACTION_TOKEN);
        app.sendBroadcast(intent);
        TestSupport.idle(0);
    }

    @Test
    public void notificationActions_pauseResumeStopOnlyWithTheServiceToken() throws Exception {
        Pref.getInstance().setPauseResumeRecord(true);
        showOverlay();
        startRecording();
        View stop = find(R.id.record_overlay_stop);
        String paused = app.getString(R.string.notification_recording_paused);
        // Without the token, the pause is ignored and the stop button stays enabled.
        broadcast("_NOTIFICATION_PAUSE", false);
        assertTrue(stop.isEnabled());
        broadcast("_NOTIFICATION_PAUSE", true);
        assertFalse(stop.isEnabled());
        assertEquals(paused, status());
        // A stop while paused is dropped, so the overlay window stays.
        broadcast("_NOTIFICATION_STOP", true);
        assertTrue("a stop while paused is ignored", windows().contains(stop.getRootView()));
        // Resume also needs the token; until it comes, stop stays disabled.
        broadcast("_NOTIFICATION_RESUME", false);
        assertFalse(stop.isEnabled());
        broadcast("_NOTIFICATION_RESUME", true);
        assertTrue(stop.isEnabled());
        assertNotEquals(paused, status());
        // A stop without the token leaves the overlay open; only the tokened stop closes it and
        // saves the video.
        broadcast("_NOTIFICATION_STOP", false);
        assertTrue(windows().contains(stop.getRootView()));
        broadcast("_NOTIFICATION_STOP", true);
        assertFalse(windows().contains(stop.getRootView()));
        assertTrue(awaitVideo().getDuration() > 0);
    }

    @Test
    public void draw_buttonTogglesTheDrawWindowAndStrokesUseTheBrushColour() {
        // Red is set as the brush colour before the overlay opens, so the stroke check can look
        // for red.
        Pref.getInstance().setBrushColor(Color.RED);
        showOverlay();
        click(R.id.record_overlay_draw);
        View draw = topWindow();
        assertTrue(draw instanceof SimpleDrawView);
        long t = SystemClock.uptimeMillis();
        touch(draw, MotionEvent.ACTION_DOWN, 10, 10, t);
        touch(draw, MotionEvent.ACTION_MOVE, 100, 100, t + 10);
        // This down, move and up sequence draws one stroke in the draw window.
        touch(draw, MotionEvent.ACTION_UP, 100, 200, t + 20);
        // Legacy graphics draw no pixels, so the stroke is read off the canvas calls.
        final List<Integer> colours = new ArrayList<>();
        // Only non-empty paths are counted, so the single stroke must be the only colour recorded.
        draw.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                if (!path.isEmpty()) colours.add(paint.getColor());
            }
        });
        assertEquals(Collections.singletonList(Color.RED), colours);
        // A second tap on the draw button closes the draw window.
        click(R.id.record_overlay_draw);
        assertFalse(windows().contains(draw));
    }

    @Test
    public void deleteAction_removesTheFileTheIndexEntryAndTheNotification() throws Exception {
        showOverlay();
        startRecording();
        click(R.id.record_overlay_stop);
        RecordedFile video = awaitVideo();
        // The delete action is the third action. The key read from its intent's "id" extra is used
        // only in the failure message.
        PendingIntent delete = shadowOf(notifications()).getNotification(RecordingSession.NOTIFICATION_ID).actions[2].actionIntent;
        String key = shadowOf(delete).getSavedIntent().getStringExtra("id");
        // Sending the action must delete the file, cancel the notification and remove the index
        // entry.
        delete.send();
        TestSupport.idle(0);
        assertFalse(new File(video.getPath()).exists());
        assertNull(shadowOf(notifications()).getNotification(RecordingSession.NOTIFICATION_ID));
        assertFalse("index entry " + video.id + " stays: the delete action names " + key,
                new JSONObject(FileHelper.getInstance().readJsonDashboardFile()).has(video.id));
    }

    @Test
    public void shortcut_asksConsentThenStartsTheServiceInForegroundAndFinishes() {
        Activity shortcut = Robolectric.buildActivity(ShortcutLaunchActivity.class).setup().get();
        // The shortcut asks for consent as soon as it is set up, without any tap.
        ShadowActivity.IntentForResult consent = shadowOf(shortcut).getNextStartedActivityForResult();
        shadowOf(shortcut).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecordService.class.getName(), started.getComponent().getClassName());
        assertTrue(shortcut.isFinishing());
        RecordService running = Robolectric.buildService(RecordService.class, started).create().startCommand(0, 1).get();
        // The service started from the shortcut runs in the foreground and shows the overlay.
        assertNotNull(shadowOf(running).getLastForegroundNotification());
        assertNotNull(find(R.id.record_overlay_start));
    }

    private TextureView cameraWindow() {
        for (View v : windows()) {
            // The camera preview is the only window that is a TextureView.
            if (v instanceof TextureView) return (TextureView) v;
        }
        return null;
    }

    @Test
    public void camera_overlayShowsWhileRecording() throws Exception {
        // The camera preview needs both the purchase flag and the camera setting; tearDown
        // restores the flag.
        ScreenRecorderApp.isPurchased = true;
        Pref.getInstance().setUseCamera(true);
        showOverlay();
        assertNull(cameraWindow());
        startRecording();
        // The preview is absent while the overlay waits, appears once recording starts, and goes
        // away on stop.
        assertNotNull(cameraWindow());
        click(R.id.record_overlay_stop);
        assertNull(cameraWindow());
        assertTrue(awaitVideo().getDuration() > 0);
    }

    private static void tap(View view, long time) {
        // A tap is a down and an up at (5, 5), 50 ms apart.
        touch(view, MotionEvent.ACTION_DOWN, 5, 5, time);
        touch(view, MotionEvent.ACTION_UP, 5, 5, time + 50);
    }

    @Test
    public void smartStrip_tapPausesOrResumesAndDoubleTapStops() throws Exception {
        Pref.getInstance().setSmartView(true);
        showOverlay();
        startRecording();
        View strip = find(R.id.record_overlay_smart);
        assertTrue(strip.isShown());
        String running = app.getString(R.string.notification_recording_running);
        assertEquals(running, status());
        // A single tap only acts once the double-tap wait has passed, which is why each tap is
        // followed by a 500 ms idle.
        tap(strip, SystemClock.uptimeMillis());
        TestSupport.idle(500); // past the double-tap timeout
        assertEquals(app.getString(R.string.notification_recording_paused), status());
        tap(strip, SystemClock.uptimeMillis());
        TestSupport.idle(500);
        assertEquals(running, status());
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart count as a double tap, which stops the recording and closes the
        // strip's window.
        tap(strip, t);
        tap(strip, t + 100);
        TestSupport.idle(500);
        assertFalse(windows().contains(strip.getRootView()));
        assertTrue(awaitVideo().getDuration() > 0);
    }

    private static ScreenUtil.RecordingInfo info(int width, int height, int fps) throws Exception {
        // The four-int constructor of RecordingInfo is reached by reflection and made accessible;
        // the fourth argument is fixed at 160.
        Constructor<ScreenUtil.RecordingInfo> c = ScreenUtil.RecordingInfo.class
                .getDeclaredConstructor(int.class, int.class, int.class, int.class);
        c.setAccessible(true);
        return c.newInstance(width, height, fps, 160);
    }

    @Test
    public void calcBitRate_isFrameRateTimesAQuarterOfThePixels() throws Exception {
        RecordingSession session = new RecordingSession(app, null, Activity.RESULT_OK, new Intent());
        // 1280 x 720 is 921,600 pixels; a quarter of that is 230,400, and times 30 gives
        // 6,912,000. 3840 x 2160 is 8,294,400 pixels; a quarter is 2,073,600, and times 60 gives
        // 124,416,000.
        assertEquals(6_912_000, session.calcBitRate(info(1280, 720, 30)));
        assertEquals(124_416_000, session.calcBitRate(info(3840, 2160, 60)));
    }
}
