/*
 * Runs one screen-capture session from a floating overlay whose listener callbacks start, pause,
 * resume and stop a recording, open a drawing layer or a snipping layer, and take screenshots. A
 * recording goes either through CustomEncoderHelper or through a MediaRecorder fed by a virtual
 * display. A screenshot builds a fresh projection with an ImageReader-backed display and saves one
 * JPEG once the ScreenShortView sets canTakePicutre; a five-second retry restarts the capture if
 * no frame comes. The MediaRecorder stop and the finished screenshot both call scanMedia, which
 * posts a notification and stores a RecordedFile entry. The outputFile, projection and display
 * fields are shared by both capture paths, and the listener's onEnd closes the session.
 */
package incredible.apps.screen.recorder.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import incredible.apps.screen.recorder.R;
import incredible.apps.screen.recorder.TrimmerActivity;
import incredible.apps.screen.recorder.VideoPlayerActivity;
import incredible.apps.screen.recorder.db.FileHelper;
import incredible.apps.screen.recorder.db.RecordedFile;
import incredible.apps.screen.recorder.edit.PhotoEditActivity;
import incredible.apps.screen.recorder.overlay.CameraOverlayView;
import incredible.apps.screen.recorder.overlay.CountDownView;
import incredible.apps.screen.recorder.overlay.PausedView;
import incredible.apps.screen.recorder.overlay.SimpleDrawView;
import incredible.apps.screen.recorder.overlay.SnippingView;
import incredible.apps.screen.recorder.overlay.WaterMarkViewOverlay;
import incredible.apps.screen.recorder.service.interfaces.MainOverlayListener;
import incredible.apps.screen.recorder.service.interfaces.ScreenShotListener;
import incredible.apps.screen.recorder.service.interfaces.ServiceListener;
import incredible.apps.screen.recorder.util.Logger;
import incredible.apps.screen.recorder.util.PermissionUtil;
import incredible.apps.screen.recorder.util.Pref;
import incredible.apps.screen.recorder.util.ScreenUtil;
import incredible.apps.screen.recorder.vtrim.BackgroundExecutor;
import incredible.apps.screen.recorder.vtrim.UiThreadExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordingSession {
    /**
     * Every completed capture is posted under this one id, so each new notification replaces the
     * previous one.
     */
    static final int NOTIFICATION_ID = 52292;
    private static final String MIME_TYPE = "video/mp4";
    /**
     * Only the screenshot display uses these flags; the recording display is created with
     * VIRTUAL_DISPLAY_FLAG_PRESENTATION instead.
     */
    private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    public static final String DISPLAY_NAME = "screen_recording";
    private static final String MIME_TYPE_IMAGE = "image/jpg";

    /**
     * Work from the media scanner callback and from the capture threads is posted here:
     * notifications, adding the screenshot view and handing it the result.
     */
    final Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Together with resultCode this is the projection grant; every getMediaProjection call in this
     * class reuses it.
     */
    final Intent data;
    final ServiceListener mListener;
    final int resultCode;
    final MediaProjectionManager projectionManager;
    final File outputVideoRoot;
    /**
     * Names have one-second resolution, so two recordings started in the same second map to the
     * same path.
     */
    final DateFormat fileFormat = new SimpleDateFormat("'Recording_'yyyy-MM-dd-HH-mm-ss'.mp4'", Locale.US);

    private final Context mContext;
    private final NotificationManager notificationManager;

    private final WindowManager mWindowManager;

    /**
     * Read once at construction and fixed for the session: when true, every record, pause, resume
     * and stop goes to CustomEncoderHelper and the MediaRecorder is never built.
     */
    private final boolean useCustomEncoder;
    MediaProjection projection;
    VirtualDisplay display;
    /**
     * Holds the last recording path or, after a shot, the JPEG path. scanMedia, showNotification
     * and the thumbnail task all read it later, so a new capture before they run changes what they
     * see.
     */
    String outputFile;
    private MainOverlayView mMainOverlayView;

    /**
     * True only when the audio preference is on and the microphone permission is held at
     * construction time.
     */
    private boolean recordAudio;
    private MediaRecorder recorder;
    /**
     * Set only after MediaRecorder.start succeeds and cleared by stopRecording; the custom encoder
     * path never sets it.
     */
    private boolean running;
    private CustomEncoderHelper mCustomEncoderHelper;
    CameraOverlayView cameraOverlayView;
    private SimpleDrawView drawView;
    private SnippingView snipingView;

    File outputImageRoot;
    /**
     * Null means a full-screen shot; the snipping view sets it to the chosen area, and the image
     * listener crops to it.
     */
    private Rect mRect;
    private ScreenShortView mScreenShortView;

    /**
     * Guards startShot against a second concurrent shot and makes destroy only stop the projection
     * while a shot is in flight.
     */
    boolean isScreenShotRunning = false;

    public static final DateFormat imagefileFormat = new SimpleDateFormat("'ScreenShot_'yyyy-MM-dd-HH-mm-ss'.jpg'", Locale.US);
    private Handler mHandler;
    private ImageReader mImageReader;
    /**
     * Bound to the looper of the thread that constructs the session; it carries only the reset
     * runnable.
     */
    private Handler mRetryHandler = new Handler(Looper.myLooper());
    /**
     * Posted by startShot five seconds out and removed by the image listener's init once the first
     * frame arrives. If it fires, it tears down the stalled projection and display and detaches
     * the listener. It also clears mWorker and isScreenShotRunning so the guards in startShot let
     * the retry through.
     */
    private Runnable mResetRunable = new Runnable() {
        @Override
        public void run() {
            Logger.d("mResetRunable,Restart capture");
            isScreenShotRunning = false;
            mWorker = null;
            if (projection != null) {
                projection.stop();
                Logger.d("stopProjection");
            }
            if (display != null) {
                display.release();
            }
            if (mImageReader != null)
                mImageReader.setOnImageAvailableListener(null, null);
            projection = null;
            startShot();
        }
    };
    /**
     * Set by the screenshot view when the user asks for a picture and consumed by the next frame,
     * so one request saves one image; each new ImageAvailableListener resets it to false.
     */
    private AtomicBoolean canTakePicutre = new AtomicBoolean(false);
    /**
     * Non-null from startShot until the stop callback or the reset runnable clears it; while set,
     * startShot returns at once.
     */
    private HandlerThread mWorker;
    public static final String DIRECTORY_NAME = "ScreenRecordingHD";

    /**
     * Reads the encoder and audio choices, resolves the Movies and Pictures subfolders and builds
     * the encoder helper; folder failures only log and toast here.
     */
    RecordingSession(Context context, ServiceListener listener, int resultCode, Intent data) {
        mContext = context;
        mListener = listener;
        this.resultCode = resultCode;
        this.data = data;
        FileHelper.init(mContext);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        useCustomEncoder = Pref.getInstance().getPauseResumeRecord();
        // Both conditions are checked once, so granting the microphone later does not add audio to
        // this session.
        recordAudio = Pref.getInstance().canRecordAudio(mContext) && PermissionUtil.hasMicPermission(mContext);
        File moviesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        outputVideoRoot = new File(moviesFolder, DIRECTORY_NAME);

        if (!outputVideoRoot.exists()) {
            if (!outputVideoRoot.mkdirs()) {
                Logger.e("Unable to create output directory '%s'.", outputVideoRoot.getAbsolutePath());
                Toast.makeText(mContext, "Unable to create output directory.\nCannot record screen.", Toast.LENGTH_SHORT).show();
                // Construction goes on: screenshots do not need this folder, and startRecording
                // tries mkdirs again.
            }
        }

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        outputImageRoot = new File(dir, DIRECTORY_NAME);
        if (!outputImageRoot.exists()) {
            if (!outputImageRoot.mkdirs()) {
                Logger.e("Unable to create output directory '%s'.", outputImageRoot.getAbsolutePath());
                Toast.makeText(mContext, "Unable to create output directory.\nCannot record screen.", Toast.LENGTH_SHORT).show();
            }
        }
        mCustomEncoderHelper = new CustomEncoderHelper(context, this);
    }

    /**
     * The listener below is the only route from overlay buttons into this class; the overlay is
     * created after it so every button is wired from the start.
     */
    void showOverlay() {
        Logger.d("Adding overlay view to window.");

        MainOverlayListener listener = new MainOverlayListener() {
            @Override
            public void onCancel() {
                cancelOverlay();
            }

            @Override
            public void onStart() {
                // Countdown and watermark overlays are created even if startRecording returned
                // early for a missing folder.
                startRecording();
                CountDownView.create(mContext);
                if (Pref.getInstance().getShowWatermark()) {
                    WaterMarkViewOverlay.create(mContext);
                }
            }

            @Override
            public void onStop() {
                stopRecording();
            }

            @Override
            public void onResize() {
                // Re-applies the overlay's current layout params so the window manager picks up
                // its new size.
                mWindowManager.updateViewLayout(mMainOverlayView, mMainOverlayView.getLayoutParams());
            }

            @SuppressLint("NewApi")
            @Override
            public void onPause() {
                // With no overlay there is nothing to pause; otherwise the listener is told first,
                // even below API N where no pause takes place.
                if (mMainOverlayView == null) {
                    return;
                }
                if (mListener != null) {
                    mListener.onPause();
                }
                if (useCustomEncoder) {
                    mCustomEncoderHelper.pauseScreenRecord();
                    if (Pref.getInstance().getShowPauseDotRecord()) {
                        PausedView.create(mContext, this);
                    }
                    mMainOverlayView.setPaused(true);
                    if (CountDownView.getInstance() != null) {
                        CountDownView.getInstance().pause();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // recorder is only assigned on the MediaRecorder path, which is the path taken
                    // here because useCustomEncoder is false.
                    recorder.pause();
                    if (Pref.getInstance().getShowPauseDotRecord()) {
                        PausedView.create(mContext, this);
                    }
                    mMainOverlayView.setPaused(true);
                    if (CountDownView.getInstance() != null) {
                        CountDownView.getInstance().pause();
                    }
                }
            }

            @SuppressLint("NewApi")
            @Override
            public void onResume() {

                // Mirrors onPause: the same encoder choice and API check decide whether anything
                // resumes.
                if (mMainOverlayView == null) {
                    return;
                }
                if (mListener != null) {
                    mListener.onResume();
                }
                if (useCustomEncoder) {
                    mCustomEncoderHelper.resumeScreenRecord();
                    mMainOverlayView.setPaused(false);
                    PausedView.hideView();
                    if (CountDownView.getInstance() != null) {
                        CountDownView.getInstance().resume();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    recorder.resume();
                    mMainOverlayView.setPaused(false);
                    PausedView.hideView();
                    if (CountDownView.getInstance() != null) {
                        CountDownView.getInstance().resume();
                    }

                }
            }

            @Override
            public void onScreenShot() {
                // Clears any earlier snip area so this shot saves the whole screen.
                mRect = null;
                startShot();
            }

            @Override
            public void onDrawStart() {
                // The drawing layer lives until onDrawEnd or stopRecording removes it.
                drawView = SimpleDrawView.create(mContext);

                mWindowManager.addView(drawView, SimpleDrawView.createLayoutParams(mContext));
            }

            @Override
            public void onDrawEnd() {
                if (drawView != null)
                    mWindowManager.removeView(drawView);
                drawView = null;
            }

            @Override
            public void onSnipping() {
                // Starts clean; mRect is set only when the user finishes a selection.
                mRect = null;
                snipingView = SnippingView.create(mContext);
                snipingView.setListener(new SnippingView.ISnippingListener() {

                    @Override
                    public void onPictureCaptured(Rect rect) {
                        // The area must be stored before startShot, because the image listener
                        // reads mRect when it crops the captured frame.
                        mRect = rect;
                        startShot();
                        if (snipingView != null) {
                            // The snipping layer is removed right after startShot, which only adds
                            // the screenshot view later, when frames arrive.
                            mWindowManager.removeView(snipingView);
                        }
                        snipingView = null;
                    }
                });
                mWindowManager.addView(snipingView, SnippingView.createLayoutParams(mContext));
            }
        };
        // The last argument says whether pausing is available: custom encoder, or above API M,
        // where MediaRecorder.pause exists from N onward.
        mMainOverlayView = MainOverlayView.create(mContext, listener, useCustomEncoder || Build.VERSION.SDK_INT > Build.VERSION_CODES.M);
        try {
            // A failed add is only printed; mMainOverlayView stays set, so a later hideOverlay
            // tries to remove it and swallows the error.
            mWindowManager.addView(mMainOverlayView, MainOverlayView.createLayoutParams(mContext));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every overlay this session may have added. One try covers all steps, so an exception
     * stops the remaining removals silently. The camera overlay is only removed when the main
     * overlay is still present.
     */
    void hideOverlay() {
        try {
            WaterMarkViewOverlay.hideView();
            PausedView.hideView();
            CountDownView.hideView();
            if (snipingView != null) {
                mWindowManager.removeView(snipingView);
            }
            snipingView = null;
            if (mScreenShortView != null) {
                mWindowManager.removeView(mScreenShortView);
                mScreenShortView = null;
            }
            if (mMainOverlayView != null) {
                // destroy runs before removeView so the overlay can release its own resources
                // while still attached.
                mMainOverlayView.destroy();
                Logger.d("Removing overlay view from window.");
                mWindowManager.removeView(mMainOverlayView);
                if (cameraOverlayView != null) {
                    cameraOverlayView.hide();
                    cameraOverlayView = null;
                }
                mMainOverlayView = null;
            }
        } catch (Exception e) {
        }

    }

    private void cancelOverlay() {
        // Hides first, then tells the listener the session is over.
        hideOverlay();
        mListener.onEnd();
    }

    /**
     * Checks the video folder again since construction may have failed to create it, then either
     * hands off to the custom encoder or builds a MediaRecorder. The setters follow
     * MediaRecorder's required order: sources, output format, encoders and size, output file,
     * prepare, start.
     */
    private void startRecording() {
        if (!outputVideoRoot.exists()) {
            if (!outputVideoRoot.mkdirs()) {
                Logger.e("Unable to create output directory '%s'.", outputVideoRoot.getAbsolutePath());
                Toast.makeText(mContext, "Unable to create output directory.\nCannot record screen.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Logger.d("Starting screen recording...");
        if (useCustomEncoder) {
            mCustomEncoderHelper.startCustomScreenRecord();
            return;
        }

        // The video-size preference picks the capture size; the same width, height and density are
        // used for the recorder and the virtual display so frames map one to one.
        final ScreenUtil.RecordingInfo recordingInfo = ScreenUtil.getRecordingInfo(mContext, Pref.getInstance().getShowVideoSize());
        Logger.d("Recording: %s x %s @ %s", recordingInfo.width, recordingInfo.height, recordingInfo.density);

        recorder = new MediaRecorder();
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        if (recordAudio) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoFrameRate(recordingInfo.frameRate);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (recordAudio) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        recorder.setVideoSize(recordingInfo.width, recordingInfo.height);
        // A positive preference is scaled by 100000, so 80 gives 8,000,000 bits per second; zero
        // or less falls back to calcBitRate.
        int bits = Pref.getInstance().getVideoBitRate();
        if (bits > 0) {
            recorder.setVideoEncodingBitRate(bits * 1000 * 100);
        } else {
            recorder.setVideoEncodingBitRate(calcBitRate(recordingInfo));
        }
        String outputName = fileFormat.format(new Date());
        outputFile = new File(outputVideoRoot, outputName).getAbsolutePath();
        Logger.i("Output file '%s'.", outputFile);
        recorder.setOutputFile(outputFile);

        try {
            recorder.prepare();
        } catch (IOException e) {
            // If prepare fails, the recorder is released and the session ends before any
            // projection or display is created.
            recorder.release();
            mListener.onEnd();
            return;
        }

        // The projection and display are made only after prepare succeeds, because the recorder's
        // input surface is valid only after prepare.
        projection = projectionManager.getMediaProjection(resultCode, data);
        Surface surface = recorder.getSurface();
        display = projection.createVirtualDisplay(DISPLAY_NAME, recordingInfo.width, recordingInfo.height, recordingInfo.density, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, surface, null, null);
        recorder.start();
        running = true;
        Logger.d("Screen recording started.");
        // The camera overlay is created only after the recorder is running.
        if (Pref.getInstance().canUseCamera(mContext)) {
            cameraOverlayView = CameraOverlayView.create(mContext);
            Logger.d("Camera overyaly created.");
        }
        // Passes the same pause-capable flag that the overlay was built with.
        mListener.onStart(useCustomEncoder || Build.VERSION.SDK_INT > Build.VERSION_CODES.M);
    }

    /**
     * Uses 0.25 bits per pixel per frame: 30 fps at 1280 by 720 gives 30 × 0.25 × 921600 =
     * 6,912,000 bits per second. The product is computed as float before the cast to int.
     */
    int calcBitRate(ScreenUtil.RecordingInfo recordingInfo) {
        return (int) (recordingInfo.frameRate * 0.25f * recordingInfo.width * recordingInfo.height);
    }

    /**
     * Drawing, snipping, paused and countdown overlays go first on both encoder paths. The custom
     * path then hands off, and a recording that never started just ends the session.
     */
    private void stopRecording() {
        if (snipingView != null) {
            mWindowManager.removeView(snipingView);
        }
        snipingView = null;
        if (drawView != null) {
            mWindowManager.removeView(drawView);
        }
        drawView = null;
        PausedView.hideView();
        CountDownView.hideView();
        if (useCustomEncoder) {
            mCustomEncoderHelper.stopCustonScreenRecord();
            return;
        }
        Logger.d("Stopping screen recording...");
        if (!running) {
            mListener.onEnd();
            return;
        }
        running = false;

        // The main overlay is hidden before the projection stops, for this MediaRecorder path
        // only.
        hideOverlay();

        // The projection stops first so that no more frames reach the recorder. If either call
        // throws (a stop right after the start has no data), the listener is still told onStop,
        // the recorder and display are released and the session ends with nothing to scan.
        try {
            projection.stop();
            recorder.stop();
        } catch (Throwable e) {
            try {
                mListener.onStop();
            } catch (RuntimeException ignored) {
            }
            recorder.release();
            display.release();
            mListener.onEnd();
            return;
        }
        mListener.onStop();
        recorder.release();
        display.release();
        Logger.d("Screen recording stopped. Notifying media scanner of new video.");
        // A video passes no bitmap; showNotification then loads a thumbnail itself in the
        // background.
        scanMedia(null);
    }

    /**
     * Asks the media scanner for a content Uri for outputFile. The callback arrives off the main
     * thread, so the notification is posted to mainThread. A null Uri ends this path with no
     * notification and no onEnd call.
     */
    void scanMedia(final Bitmap bitmap) {
        MediaScannerConnection.scanFile(mContext, new String[]{outputFile}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, final Uri uri) {
                if (uri == null) {
                    return;
                }
                Logger.d("Media scanner completed.");
                mainThread.post(new Runnable() {

                    @Override
                    public void run() {
                        showNotification(uri, bitmap);
                    }
                });
            }
        });
    }

    @SuppressLint("NewApi")
    private static Notification.Builder getBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String id = "Completed";
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(id);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(id, "Completed", Pref.getInstance().getRecordingNotification() ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_MIN);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            return new Notification.Builder(context, notificationChannel.getId());
        } else {
            return new Notification.Builder(context);
        }
    }

    void showNotification(final Uri uri, final Bitmap bitmap) {
        // This millisecond timestamp is the key for the stored entry and is passed to the edit and
        // delete actions; the thumbnail pass of a video keeps it.
        showNotification(uri, bitmap, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Builds the notification and records the entry; id is the stored entry's key and rides on the
     * edit and delete intents.
     */
    private void showNotification(final Uri uri, final Bitmap bitmap, final String id) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        boolean isVideo;
        Intent editIntent = new Intent(mContext, PhotoEditActivity.class);
        // && binds tighter than ||, so this is video when outputFile ends in .mp4 or when the Uri
        // text contains "video"; a screenshot path ending in .jpg with a content Uri from the
        // images table takes the image branch.
        if (outputFile != null && outputFile.contains(".mp4") || uri.toString().contains("video")) {
            shareIntent.setType(MIME_TYPE);
            editIntent = new Intent(mContext, TrimmerActivity.class);
            viewIntent.setComponent(new ComponentName(mContext, VideoPlayerActivity.class.getName()));
            viewIntent.putExtra("from_notification", true);
            isVideo = true;
        } else {
            shareIntent.setType(MIME_TYPE_IMAGE);
            isVideo = false;

        }
        // All four pending intents use request code 0 with FLAG_CANCEL_CURRENT, so an older
        // notification's matching actions are cancelled when a new one is built.
        PendingIntent viewPendingIntent = PendingIntent.getActivity(mContext, 0, viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        Intent chooserIntent = Intent.createChooser(shareIntent, null);
        PendingIntent sharePendingIntent = PendingIntent.getActivity(mContext, 0, chooserIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        editIntent.setData(uri);
        editIntent.putExtra("edit_from_notification", id);
        PendingIntent editPendingIntent = PendingIntent.getActivity(mContext, 0, editIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent deleteIntent = new Intent(mContext, DeleteRecordingReceiver.class);
        deleteIntent.setData(uri);
        deleteIntent.putExtra("id", id);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(mContext, 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        CharSequence contentTitle = mContext.getText(R.string.notification_captured_title);
        CharSequence contentText = mContext.getText(R.string.notification_captured_subtitle);
        CharSequence share = mContext.getText(R.string.notification_captured_share);
        CharSequence edit = mContext.getText(R.string.notification_captured_edit);
        CharSequence delete = mContext.getText(R.string.notification_captured_delete);
        // The edit action opens the trimmer with a scissors icon for video and the photo editor
        // with a pencil icon for images.
        Notification.Builder builder = getBuilder(mContext).setContentTitle(contentTitle).setContentText(contentText).setWhen(System.currentTimeMillis()).setShowWhen(true).setSmallIcon(R.drawable.ic_videocam_white_24dp)
                .setColor(mContext.getResources().getColor(R.color.primary_normal)).setContentIntent(viewPendingIntent).setAutoCancel(true).addAction(new Notification.Action.Builder(isVideo ? R.drawable.ic_content_cut_black_24dp : R.drawable.ic_mode_edit_black_24dp, edit, editPendingIntent).build()).addAction(R.drawable.ic_share_white_24dp, share, sharePendingIntent).addAction(R.drawable.ic_delete_white_24dp, delete, deletePendingIntent);
        // With a bitmap the notification gets a centre-cropped square large icon and an expanded
        // big-picture view.
        if (bitmap != null) {
            builder.setLargeIcon(createSquareBitmap(bitmap)).setStyle(new Notification.BigPictureStyle()
                    .setBigContentTitle(contentTitle)
                    .setSummaryText(contentText)
                    .bigPicture(bitmap));
        }
        // Reusing NOTIFICATION_ID lets the thumbnail pass update the same notification in place.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        if (isVideo) {
            // A video call with a bitmap is the second pass from the thumbnail task; it only
            // finishes the session.
            if (bitmap != null) {
                mListener.onEnd();
                return;
            }
            // First pass for a video: read duration, size and a frame on a background thread,
            // store the entry, then rebuild the notification with the frame under the same id.
            // Task and UI runnable share the "_readthumb" id.
            BackgroundExecutor.execute(new BackgroundExecutor.Task("_readthumb", 0L, "_1") {

                @Override
                public void execute() {
                    // Screen width is the fallback thumbnail width if the video's own width cannot
                    // be read.
                    int width = mContext.getResources().getDisplayMetrics().widthPixels;
                    Bitmap videoThumb = null;
                    String thumbSize;
                    long duration = 0;
                    MediaMetadataRetriever mediaMetadataRetriever;
                    try {
                        mediaMetadataRetriever = new MediaMetadataRetriever();
                        mediaMetadataRetriever.setDataSource(mContext, uri);
                        // Any failure here, such as missing metadata, leaves thumbSize empty and
                        // skips the frame read; a duration parsed before the failure is kept.
                        duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        width = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        thumbSize = width + "X" + mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    } catch (Exception e) {
                        thumbSize = "";
                        mediaMetadataRetriever = null;
                    }
                    // The frame is only read when the metadata could be read
                    if (mediaMetadataRetriever != null) {
                        try {
                            videoThumb = mediaMetadataRetriever.getFrameAtTime();
                            mediaMetadataRetriever.release();
                        } catch (Exception e) {
                        }
                    }
                    if (videoThumb == null) {
                        try {
                            // Fallback when no frame came out: Glide decodes the file at width by
                            // width / 2, for example 1080 by 540. An interrupt or load error
                            // leaves the thumbnail null.
                            videoThumb = Glide.with(mContext).fromUri().asBitmap().load(Uri.fromFile(new File(outputFile))).into(width, (int) (width / 2f)).get();
                        } catch (InterruptedException | ExecutionException ignored) {
                        }
                    }
                    // The entry is stored whether or not a thumbnail was found.
                    RecordedFile recordedFile = new RecordedFile(new File(outputFile), duration, thumbSize, uri.toString());
                    FileHelper.getInstance().addEntryToJsonFile(id, recordedFile, false);
                    final Bitmap thumb = videoThumb;
                    UiThreadExecutor.runTask("_readthumb", new Runnable() {

                        @Override
                        public void run() {
                            // Without a thumbnail, or on API M and up once the user has already
                            // dismissed the notification, the second pass is skipped and the
                            // session just ends.
                            if (thumb == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager.getActiveNotifications().length == 0) {
                                mListener.onEnd();
                                return;
                            }
                            showNotification(uri, thumb, id);
                        }
                    }, 0L);
                }

            });
        } else {
            // For images the stored size comes from the saved bitmap, such as "1080X2340", and -1
            // stands for no duration.
            String thumbSize = "";
            if (bitmap != null) {
                thumbSize = bitmap.getWidth() + "X" + bitmap.getHeight();
            }
            RecordedFile recordedFile = new RecordedFile(new File(outputFile), -1L, thumbSize, uri.toString());
            FileHelper.getInstance().addEntryToJsonFile(id, recordedFile, false);
            mListener.onEnd();
        }
    }

    /**
     * Centre-crops to a square with the shorter side: 1080 by 1920 gives dim 1080, left 0 and top
     * (1920 − 1080) / 2 = 420.
     */
    private static Bitmap createSquareBitmap(Bitmap srcBmp) {
        int dim;
        int left;
        int top;

        if (srcBmp.getWidth() > srcBmp.getHeight()) {
            dim = srcBmp.getHeight();
            left = (srcBmp.getWidth() - dim) / 2;
            top = 0;
        } else {
            dim = srcBmp.getWidth();
            left = 0;
            top = (srcBmp.getHeight() - dim) / 2;
        }

        return Bitmap.createBitmap(srcBmp, left, top, dim, dim, null, true);
    }

    /**
     * While a shot is running, only the projection stop is requested and the overlays stay;
     * otherwise a live recording is stopped before the overlays are removed.
     */
    void destroy() {
        if (isScreenShotRunning) {
            stopProjection();
            return;
        }
        if (running) {
            Logger.w("Destroyed while running!");
            stopRecording();
        }
        hideOverlay();
    }

    /**
     * The camera overlay is removed before capture begins, and the folder check comes before the
     * guards, so a missing folder stops the shot without setting any state.
     */
    void startShot() {
        if (cameraOverlayView != null) {
            cameraOverlayView.hide();
            cameraOverlayView = null;
        }
        if (!outputImageRoot.exists()) {
            if (!outputImageRoot.mkdirs()) {
                Logger.e("Unable to create output directory '%s'.", outputImageRoot.getAbsolutePath());
                Toast.makeText(mContext, "Unable to create output directory.\nCannot take screenshot.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // A worker left from an earlier shot means one is still in flight; this also keeps two
        // worker threads from running at once.
        if (mWorker != null) {
            return;
        }

        if (isScreenShotRunning) {
            return;
        }
        isScreenShotRunning = true;
        // The screenshot view is created here but added to the window only when the first frame
        // arrives. onDone removes it, resets the overlay, clears the running flag and hands the
        // bitmap to scanMedia.
        mScreenShortView = ScreenShortView.create(mContext, new ScreenShotListener() {

            @Override
            public void onTakeScreenShot() {
                Logger.d("onTakeScreenShot");
                canTakePicutre.set(true);
            }

            @Override
            public void onDone(Bitmap bitmap) {
                if (mScreenShortView != null) {
                    mWindowManager.removeView(mScreenShortView);
                }
                mScreenShortView = null;
                mMainOverlayView.reset();
                isScreenShotRunning = false;
                scanMedia(bitmap);
            }
        });
        // The worker's looper receives the projection stop callback and the stopProjection posts,
        // and it is quit when the projection stops.
        mWorker = new HandlerThread("screen_recording");
        mWorker.start();
        mHandler = new Handler(mWorker.getLooper());

        // A fresh projection is taken from the stored grant for every shot.
        projection = projectionManager.getMediaProjection(resultCode, data);
        final ScreenUtil.ScreenInfo screenInfo = ScreenUtil.getScreenInfo(mContext);

        // Two buffers are enough because acquireLatestImage drops older frames. The reader of the
        // previous shot is closed first.
        if (mImageReader != null)
            mImageReader.close();
        // RGBA_8888 has the same byte layout as an ARGB_8888 bitmap, so the listener can copy the
        // plane buffer straight into one.
        mImageReader = ImageReader.newInstance(screenInfo.width, screenInfo.height, PixelFormat.RGBA_8888, 2);
        display = projection.createVirtualDisplay(DISPLAY_NAME, screenInfo.width, screenInfo.height, screenInfo.density, VIRTUAL_DISPLAY_FLAGS, mImageReader.getSurface(), new VirtualDisplay.Callback() {

            @Override
            public void onPaused() {
                Logger.d("VirtualDisplay:onPaused");
                super.onPaused();
            }

            @Override
            public void onResumed() {
                super.onResumed();
                Logger.d("VirtualDisplay:onResumed");
            }

            @Override
            public void onStopped() {
                super.onStopped();
                Logger.d("VirtualDisplay:onStopped");
            }
        }, null);

        if (mImageReader != null) {
            // With a null handler the listener runs on the looper of the thread that called
            // startShot, not on the worker.
            mImageReader.setOnImageAvailableListener(new ImageAvailableListener(screenInfo.width, screenInfo.height), null);
        }
        // Registered on the worker handler, so the stop callback and its cleanup both run there.
        projection.registerCallback(new MediaProjectionStopCallback(), mHandler);

        // If no frame arrives within five seconds, mResetRunable tears down and retries; the
        // listener's init removes it on the first frame.
        mRetryHandler.postDelayed(mResetRunable, 5000);
    }

    /**
     * Runs projection.stop on the worker; that triggers MediaProjectionStopCallback, which does
     * the actual cleanup. Before any shot mHandler is null and nothing happens.
     */
    private void stopProjection() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (projection != null) {
                        projection.stop();
                        Logger.d("stopProjection");
                    }

                }
            });
        }
    }

    /**
     * One instance per startShot. It keeps the capture size, shows the screenshot view on the
     * first frame and saves a JPEG when a picture has been requested.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        private final int mWidth;
        private final int mHeight;
        /**
         * Per-listener flag, so each new shot adds its screenshot view again.
         */
        private AtomicBoolean addedView = new AtomicBoolean(false);

        ImageAvailableListener(int width, int height) {
            mHeight = height;
            mWidth = width;
            // Discards any picture request left over from an earlier shot.
            canTakePicutre.set(false);
            addedView.set(false);
        }

        /**
         * Frames are flowing, so the reset timer is cancelled. The view is added on the main
         * thread; if addView throws, the flag stays false and the next frame tries again.
         */
        private void init() {
            mRetryHandler.removeCallbacks(mResetRunable);
            mainThread.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        // onImageAvailable can post this more than once before the flag is set, so
                        // the check is repeated here on the main thread.
                        if (!addedView.get()) {
                            mWindowManager.addView(mScreenShortView, ScreenShortView.createLayoutParams(mContext));
                        }
                        addedView.set(true);
                    } catch (Exception e) {
                    }
                }
            });
        }

        @Override
        public synchronized void onImageAvailable(ImageReader reader) {
            if (!addedView.get()) {
                init();
            }
            Image image = null;
            FileOutputStream fos = null;
            Bitmap bitmap = null;
            try {

                image = mImageReader.acquireLatestImage();
                if (image != null && canTakePicutre.get()) {
                    canTakePicutre.set(false);
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows may be wider than the image. With width 1080, pixel stride 4 and row
                    // stride 4352, padding is 4352 − 4320 = 32 bytes, or 8 pixels, so the bitmap
                    // is built 1088 wide and cropped back to 1080.
                    int rowPadding = rowStride - pixelStride * mWidth;

                    // create bitmap
                    Bitmap bmp = Bitmap.createBitmap(mWidth + rowPadding / pixelStride, mHeight, Bitmap.Config.ARGB_8888);
                    bmp.copyPixelsFromBuffer(buffer);
                    String outputName = imagefileFormat.format(new Date());
                    outputFile = new File(outputImageRoot, outputName).getAbsolutePath();
                    Logger.i("Output file '%s'.", outputFile);

                    fos = new FileOutputStream(outputFile);
                    Rect rect = mRect;
                    if (rect != null) {
                        // The snip area is cut from the padded frame in its own pixel coordinates;
                        // an area outside the frame makes createBitmap throw, which the catch
                        // below only prints.
                        bitmap = Bitmap.createBitmap(bmp, rect.left, rect.top, rect.width(), rect.height());
                    } else {
                        bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth() - rowPadding / pixelStride, bmp.getHeight());
                    }
                    Logger.i("Output bitmap size '%s'.", "" + rowPadding / pixelStride + " padding " + bitmap.getWidth() + "X" + bitmap.getHeight());
                    // Quality 100 JPEG written to the path just stored in outputFile, which
                    // scanMedia later scans.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    Logger.d("captured image: " + canTakePicutre.get());
                    bmp.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                // A saved bitmap ends this shot: the projection is stopped, and the stop callback
                // then clears state on the worker.
                if (bitmap != null) {
                    stopProjection();
                }
                if (image != null) {
                    image.close();
                }
                // The result goes to the view on the main thread with the current mRect; the
                // view's onDone later calls scanMedia.
                if (mScreenShortView != null && bitmap != null && !bitmap.isRecycled()) {
                    final Bitmap result = bitmap;
                    mainThread.post(new Runnable() {

                        @Override
                        public void run() {
                            mScreenShortView.onTaken(mRect, result);
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs when the shot's projection stops and posts the cleanup as the worker's final task. It
     * releases the display, detaches the image listener and clears the projection, the running
     * flag and the worker. The ImageReader stays open until the next startShot closes it.
     */
    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Logger.e("ScreenCapture", "stopping projection.");
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (display != null) {
                            display.release();
                        }
                        if (mImageReader != null)
                            mImageReader.setOnImageAvailableListener(null, null);
                        // Unregistered before the field is cleared, since the field is the only
                        // reference used to reach the projection.
                        projection.unregisterCallback(MediaProjectionStopCallback.this);
                        projection = null;
                        isScreenShotRunning = false;
                        mWorker = null;
                        // This is the shot's last task on its worker thread, which ends here.
                        Looper.myLooper().quitSafely();
                    }
                });
            }
        }
    }

}
