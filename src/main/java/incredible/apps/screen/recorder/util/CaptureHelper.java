package incredible.apps.screen.recorder.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import incredible.apps.screen.recorder.MainActivity;
import incredible.apps.screen.recorder.R;
import incredible.apps.screen.recorder.service.RecordService;

public final class CaptureHelper {

    /**
     * Used both as the activity request code and as the permission notification id.
     */
    private static final int CREATE_SCREEN_CAPTURE = 4242;

    /**
     * Not meant to instantiate.
     */
    private CaptureHelper() {
        throw new AssertionError("No instances.");
    }

    /**
     * Attempts to launch the screen capture {@link Intent}. If the needed permissions are missing,
     * a dialog (from {@link MainActivity}) or a {@link android.app.Notification} is shown instead,
     * and the {@link android.app.Activity}'s {@link Activity#onActivityResult(int, int, Intent)}
     * method will not be called.
     */
    public static void fireScreenCaptureIntent(Activity activity) {

        // Both overlay and storage permission are needed before asking for capture; without them
        // no result comes back to onActivityResult.
        if (!PermissionUtil.hasOverdrawPermission(activity) || !PermissionUtil.hasStoragePermission(activity)) {
            if (activity instanceof MainActivity) {
                new AlertDialog.Builder(activity).setTitle(R.string.notification_permission)
                        .setMessage(R.string.nnotification_permission_subtitle)
                        .setPositiveButton(R.string.alert_btn_allow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ((MainActivity) activity).allowPermissions(false);
                            }
                        })
                        .setNegativeButton(R.string.alert_btn_cancel, null).create().show();
            } else {
                // Outside MainActivity no dialog can offer the permission flow, so a notification
                // is posted instead.
                NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(CREATE_SCREEN_CAPTURE, getPermissionNotification(activity));
            }
            return;
        }
        MediaProjectionManager projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = projectionManager.createScreenCaptureIntent();
        activity.startActivityForResult(intent, CREATE_SCREEN_CAPTURE);
    }

    @SuppressLint("NewApi")
    private static Notification.Builder getBuilder(Context context) {
        Notification.Builder builder;
        // From API 26 a notification must belong to a channel; the channel is made once and
        // reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("permission");
            if (notificationChannel == null) {
                // Channel importance is fixed when it is first created, so later changes to the
                // recording-notification preference do not alter it.
                notificationChannel = new NotificationChannel(
                        "permission", "Permission",
                        Pref.getInstance().getRecordingNotification() ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_MIN);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            builder = new Notification.Builder(context, notificationChannel.getId());
        } else {
            builder = new Notification.Builder(context);
        }
        return builder;
    }

    public static Notification getPermissionNotification(Context context) {
        String text = context.getString(R.string.notification_permission);
        String subText = context.getString(R.string.nnotification_permission_subtitle);
        return getBuilder(context)
                .setContentTitle(text)
                .setContentText(subText)
                .setSmallIcon(R.drawable.ic_videocam_white_24dp)
                .setColor(ContextCompat.getColor(context, R.color.primary_normal))
                .setAutoCancel(true)
                .build();
    }

    /**
     * Handles result from {@link #fireScreenCaptureIntent(Activity)} in the {@link
     * Activity#onActivityResult(int, int, Intent)} method of an {@link android.app.Activity}. Will
     * automatically start {@link RecordService} if given appropriate result codes.
     *
     * @param requestCode Request code from {@link Activity#onActivityResult(int, int, Intent)}.
     * @param resultCode  Result code from {@link Activity#onActivityResult(int, int, Intent)}.
     * @param data        {@link Intent} with extras containing information about how to start service.
     * @return True if this intent has been handled.
     */
    public static boolean handleActivityResult(Activity activity,
                                               int requestCode,
                                               int resultCode,
                                               Intent data) {
        // Results with other request codes are left for the caller to handle.
        if (requestCode != CREATE_SCREEN_CAPTURE) {
            return false;
        }

        if (resultCode == Activity.RESULT_OK) {
            Logger.d("Acquired permission to screen capture. Starting service.");
            // From API 26 a background start must be a foreground service, which must then call
            // startForeground quickly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(RecordService.newIntent(activity, resultCode, data));
            } else {
                activity.startService(RecordService.newIntent(activity, resultCode, data));
            }
            return true;
        } else {
            Logger.d("Failed to acquire permission to screen capture.");
            return false;
        }
    }
}
