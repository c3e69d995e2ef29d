/*
 * Started service that turns a screen-capture permission result into a recording session and keeps
 * it in the foreground with a status notification. newIntent packs the result code and data;
 * onStartCommand checks them, builds a RecordingSession with mListener, shows its overlay and
 * calls startForeground. The session reports progress through mListener, which swaps the
 * notification between running and paused forms, toggles the system show_touches setting and stops
 * the service at the end. Notification buttons send package-scoped broadcasts carrying
 * ACTION_TOKEN, which the overlay's receiver checks before acting. While mIsRunning is set, later
 * start commands do nothing.
 */
package incredible.apps.screen.recorder.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import incredible.apps.screen.recorder.R;
import incredible.apps.screen.recorder.service.interfaces.ServiceListener;
import incredible.apps.screen.recorder.util.Logger;
import incredible.apps.screen.recorder.util.Pref;

import java.util.UUID;

public final class RecordService extends Service {
  private static final String EXTRA_RESULT_CODE = "result-code";
  private static final String EXTRA_DATA = "data";
  private static final String SHOW_TOUCHES = "show_touches";
  static final String EXTRA_ACTION_TOKEN = "action-token";
  /**
   * Generated once per process when the class loads, so action intents built in an earlier process
   * do not match.
   */
  static final String ACTION_TOKEN = UUID.randomUUID().toString();

  /**
   * One id is shared by the foreground notification and every later notify call, so each update
   * replaces the notification instead of adding another.
   */
  private static final int NOTIFICATION_ID = 822;

  /**
   * Limits delivery to this app's package and attaches the token that the overlay receiver
   * requires.
   */
  private static Intent newActionIntent(Context context, String action) {
    Intent intent = new Intent(action);
    intent.setPackage(context.getPackageName());
    intent.putExtra(EXTRA_ACTION_TOKEN, ACTION_TOKEN);
    return intent;
  }

  public static Intent newIntent(Context context, int resultCode, Intent data) {
    Intent intent = new Intent(context, RecordService.class);
    intent.putExtra(EXTRA_RESULT_CODE, resultCode);
    intent.putExtra(EXTRA_DATA, data);
    return intent;
  }

  private RecordingSession mRecordingSession;
  private boolean mIsRunning;
  private NotificationManager mNotificationManager;

  private boolean mShowTouches;
  private ContentResolver contentResolver;

  /**
   * Session callbacks that keep the notification, the show_touches setting and the running flag in
   * step with recording state.
   */
  private final ServiceListener mListener = new ServiceListener() {
    @Override
    public void onStart(boolean showPause) {
      // The notification is posted before the settings write, so if the write is refused the
      // notification stays in place and the SecurityException is ignored.
      try {
        mNotificationManager.notify(NOTIFICATION_ID, getStartNotification(getApplicationContext(), showPause));
        if (mShowTouches)
          Settings.System.putInt(contentResolver, SHOW_TOUCHES, 1);
      } catch (SecurityException se) {
      }
    }

    // Clears the running flag and turns show_touches off if this service may have turned it on or
    // if it is currently on. With the preference on, short-circuiting skips getInt, so its
    // missing-setting exception can only arise when the preference is off.
    @Override public void onStop() {
      mIsRunning = false;
      try {
        if (mShowTouches ||
                (Settings.System.getInt(contentResolver, SHOW_TOUCHES) != 0))
          Settings.System.putInt(contentResolver, SHOW_TOUCHES, 0);
      } catch (Settings.SettingNotFoundException e) {
        e.printStackTrace();
      } catch (SecurityException se) {
        se.printStackTrace();
      }
    }

    // stopSelf leads to onDestroy, which removes the foreground notification and destroys the
    // session.
    @Override public void onEnd() {
      Logger.d("Shutting down.");
      mIsRunning = false;
      stopSelf();
    }

    // Pause and resume both replace the notification in place; resume always rebuilds the running
    // form with its pause action.
    @Override public void onPause() {
      try {
        mNotificationManager.notify(NOTIFICATION_ID, getPausedNotification(getApplicationContext()));
      } catch (Exception e) {
      }
    }

    @Override public void onResume() {
      try {
        mNotificationManager.notify(NOTIFICATION_ID, getStartNotification(getApplicationContext(), true));
      } catch (Exception e) {
      }
    }
  };

  public RecordService() {
  }

  @Override public void onCreate() {
    super.onCreate();
    // Pref is initialised first, since the preference reads here and in the notification builders
    // go through Pref.getInstance().
    Pref.init(getApplicationContext());
    contentResolver = this.getApplicationContext().getContentResolver();
    mShowTouches = Pref.getInstance().getShowTouch();
    mNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
  }

  /**
   * On O and later a channel with id status is created only if missing. It gets default importance
   * when the recording-notification preference is on and minimal importance otherwise. An existing
   * channel is reused as it is, so later preference changes do not alter it here.
   */
  @SuppressLint("NewApi")
  private static Notification.Builder getBuilder(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) context
              .getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel notificationChannel = manager.getNotificationChannel("status");

      if (notificationChannel == null) {
        notificationChannel = new NotificationChannel("status", "Running Status",
                Pref.getInstance().getRecordingNotification() ?
                NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_MIN);
        manager.createNotificationChannel(notificationChannel);
      }

      return new Notification.Builder(context, notificationChannel.getId());
    } else {
      return new Notification.Builder(context);
    }
  }

  public static Notification getRunningNotification(Context context, int drawable) {
    String notificationTitle = context.getString(R.string.notification_recording_title);
    String notificationSubtitle = context.getString(R.string.notification_recording_subtitle);
    Bitmap notificationIcon = BitmapFactory.decodeResource(
            context.getResources(), R.drawable.ic_videocam_white_24dp);

    Notification.Builder builder = getBuilder(context)
            .setContentTitle(notificationTitle)
            .setContentText(notificationSubtitle)
            .setSmallIcon(drawable)
            .setLargeIcon(notificationIcon)
            .setColor(ContextCompat.getColor(context, R.color.primary_normal))
            .setAutoCancel(true);

    // Before O there are no channels, so the same preference lowers the priority of each
    // notification instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !Pref.getInstance().getRecordingNotification())
      builder.setPriority(Notification.PRIORITY_MIN);

    // The start action uses request code 0 with FLAG_CANCEL_CURRENT, replacing any earlier pending
    // intent for that action. The paused and running forms use code 12, and their pending intents
    // stay distinct because their actions differ.
    Intent start = newActionIntent(context, "_NOTIFICATION_START");
    PendingIntent startPI =
            PendingIntent.getBroadcast(context, 0, start, PendingIntent.FLAG_CANCEL_CURRENT);
    builder.addAction(R.drawable.ic_videocam_white_24dp, "Start Recording", startPI);
    return builder.build();
  }

  public Notification getPausedNotification(Context context) {
    String notificationTitle = context.getString(R.string.notification_recording_title);
    String notificationText = context.getString(R.string.notification_recording_paused);
    Bitmap notificationIcon = BitmapFactory.decodeResource(
        context.getResources(), R.drawable.ic_videocam_white_24dp);
    Intent resume = newActionIntent(context, "_NOTIFICATION_RESUME");
    PendingIntent resumePI =
        PendingIntent.getBroadcast(context, 12, resume, PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Action resumeAction = new Notification.Action.Builder(
        R.drawable.ic_play_arrow_white_24dp,
        context.getString(R.string.not_action_resume), resumePI).build();

    Notification.Builder builder = getBuilder(context)
        .setContentTitle(notificationTitle)
        .setContentText(notificationText)
        .setSmallIcon(R.drawable.ic_pause_circle_outline_black_24dp)
        .setLargeIcon(notificationIcon)
        .setColor(ContextCompat.getColor(context, R.color.primary_normal))
        .setAutoCancel(true).addAction(resumeAction);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !Pref.getInstance().getRecordingNotification())
      builder.setPriority(Notification.PRIORITY_MIN);
    return builder.build();
  }

  public Notification getStartNotification(Context context, boolean showPause) {
    String notificationTitle = context.getString(R.string.notification_recording_title);
    String notificationText = context.getString(R.string.notification_recording_running);
    Bitmap notificationIcon = BitmapFactory.decodeResource(
        context.getResources(), R.drawable.ic_videocam_white_24dp);
    Notification.Builder builder = getBuilder(context)
        .setContentTitle(notificationTitle)
        .setContentText(notificationText)
        .setSmallIcon(R.drawable.stat_recording)
        .setLargeIcon(notificationIcon)
        .setColor(ContextCompat.getColor(context, R.color.primary_normal))
        .setAutoCancel(true);

    // The pause action is added only when asked for; the stop action is always added.
    if(showPause) {
      Intent pause = newActionIntent(context, "_NOTIFICATION_PAUSE");
      PendingIntent pausePI =
              PendingIntent.getBroadcast(context, 12, pause, PendingIntent.FLAG_UPDATE_CURRENT);
      Notification.Action pauseAction = new Notification.Action.Builder(
              R.drawable.ic_pause_white_24dp,
              context.getString(R.string.not_action_pause), pausePI).build();
      builder.addAction(pauseAction);
    }

    Intent stop = newActionIntent(context, "_NOTIFICATION_STOP");
    PendingIntent stopPI =
        PendingIntent.getBroadcast(context, 12, stop, PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Action stopAction = new Notification.Action.Builder(
        R.drawable.ic_stop_white_24dp,
        context.getString(R.string.not_action_stop), stopPI).build();

    builder.addAction(stopAction);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !Pref.getInstance().getRecordingNotification())
      builder.setPriority(Notification.PRIORITY_MIN);
    return builder.build();
  }

  /**
   * Only the first valid start command builds a session; while mIsRunning is true, later commands
   * return at once. A null intent, which a sticky restart can deliver, is ignored.
   */
  @Override public int onStartCommand(@NonNull Intent intent, int flags, int startId) {
    if (mIsRunning) {
      Logger.d("Already running! Ignoring...");
      return START_STICKY;
    }

    if (intent == null) return START_STICKY;

    Logger.d("Starting up!");
    mIsRunning = true;
    // Without a result code, with a result code of 0 or with missing data the service stops itself
    // without building a session.
    if (!intent.hasExtra(EXTRA_RESULT_CODE)) {
      stopSelf();
      return START_NOT_STICKY;
    }

    final int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
    final Intent data = intent.getParcelableExtra(EXTRA_DATA);
    if (resultCode == 0 || data == null) {
      stopSelf();
      return START_NOT_STICKY;
    }

    // The overlay is shown before the service moves to the foreground with the idle running
    // notification, whose start action begins recording.
    mRecordingSession =
        new RecordingSession(this, mListener, resultCode, data);
    mRecordingSession.showOverlay();

    startForeground(NOTIFICATION_ID, getRunningNotification(getApplicationContext(), R.drawable.ic_recording_1));
    Logger.d("Moving service into the foreground with recording notification.");

    return START_STICKY;
  }

  /**
   * stopForeground(true) removes the notification. destroy runs only if a session was built, since
   * onStartCommand can stop early.
   */
  @Override public void onDestroy() {
    stopForeground(true);
    if (mRecordingSession != null) {
      mRecordingSession.destroy();
    }
    mRecordingSession = null;
    super.onDestroy();
  }

  /**
   * Only started use is supported; any bind attempt fails with AssertionError.
   */
  @Override public IBinder onBind(@NonNull Intent intent) {
    throw new AssertionError("Not supported.");
  }
}
