/*
 * Handles runtime and overlay permissions for activities. On API 23 and above it checks grants,
 * asks the system for permissions that can still be requested, and opens settings screens after a
 * confirmation dialog. Below API 23 every check reports granted and the request and settings
 * helpers return without acting. A private preferences file stores, per permission name, whether
 * that permission has been asked before. canAskPermission and checkPermission combine this stored
 * value with the system rationale flag to tell a first request from a permanent denial.
 */
package incredible.apps.screen.recorder.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import incredible.apps.screen.recorder.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * Request codes sent with permission requests and settings screens; each result comes back to
     * the activity with the same code.
     */
    public static int _REQ_PERMISSION = 9090;
    public static int _REQ_PERMISSION_MANUALLY = 9091;
    public static int _REQ_PERMISSION_OVERDRAW = 9090;

    /**
     * The four outcomes that checkPermission reports for one permission.
     */
    public interface PermissionAskListener {
        void onPermissionAsk();

        void onPermissionPreviouslyDenied();

        void onPermissionDisabled();

        void onPermissionGranted();
    }

    /**
     * Runtime permissions exist only from API 23 (M); below that, every has*Permission check
     * returns true.
     */
    public static boolean shouldAskPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * True only when runtime checks apply and the permission is not yet granted.
     */
    private static boolean shouldAskPermission(Context context, String permission) {
        return shouldAskPermission() && ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Ignores any request code other than _REQ_PERMISSION. The permissions and grantResults arrays
     * are read as parallel arrays. Camera and microphone grants switch the matching Pref options
     * on.
     */
    public static void onRequestPermissionsResult(final Activity activity, int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == _REQ_PERMISSION) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];

                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (permission.equalsIgnoreCase(Manifest.permission.CAMERA)) {
                        Pref.getInstance().setUseCamera(true);
                    } else if (permission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
                        Pref.getInstance().setRecordAudio(true);
                    }
                }

                // Every returned permission, granted or not, is marked as already asked.
                // Afterwards, a denied permission with no rationale makes canAskPermission return
                // false.
                firstTimeAskingPermission(activity, permission, false);
            }

            // The overlay permission has no runtime request, so the user is prompted to grant it
            // in settings.
            if (!hasOverdrawPermission(activity)) {
                startOverDrawSettingsAlert(activity);
            }
        }
    }

    public static void startAppSettingsManually(final Activity activity) {
        if (!shouldAskPermission()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.alert_title_prem_appsetting)
                .setPositiveButton(R.string.alert_btn_proceed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int option) {
                        // First tries the app's own details page, keeping it out of history and
                        // recents. On any exception it retries the bare settings action without
                        // data, and a second failure leaves nothing opened.
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivityForResult(intent, _REQ_PERMISSION_MANUALLY);
                        } catch (Exception e) {
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                activity.startActivityForResult(intent, _REQ_PERMISSION_MANUALLY);
                            } catch (Exception e2) {

                            }
                        }
                    }
                })
                .setNegativeButton(R.string.alert_btn_cancel, null)
                .create()
                .show();
    }

    public static void startOverDrawSettingsAlert(final Activity activity) {
        if (!shouldAskPermission()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.alert_title_prem_overdraw)
                .setPositiveButton(R.string.alert_btn_proceed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int option) {
                        startOverDrawSettings(activity);
                    }
                })
                .setNegativeButton(R.string.alert_btn_cancel, null)
                .create()
                .show();

    }

    @SuppressLint("InlinedApi")
    public static void startOverDrawSettings(final Activity activity) {
        if (!shouldAskPermission()) {
            return;
        }
        try {
            // The "package:" URI opens the overlay setting for this app directly rather than the
            // full app list.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivityForResult(intent, _REQ_PERMISSION_OVERDRAW);
        } catch (Exception e) {
        }
    }

    @SuppressLint("NewApi")
    public static boolean requestPermissions(Activity activity, List<String> permissions) {
        if (!shouldAskPermission()) {
            return false;
        }

        List<String> askPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (canAskPermission(activity, permission)) {
                askPermissions.add(permission);
            }
        }
        if (askPermissions.size() > 0) {
            activity.requestPermissions(askPermissions.toArray(new String[0]), _REQ_PERMISSION);
            return true;
        }
        return false;
    }

    public static boolean hasCameraPermission(Context context) {
        return !shouldAskPermission(context, Manifest.permission.CAMERA);
    }

    public static boolean hasMicPermission(Context context) {
        return !shouldAskPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasStoragePermission(Context context) {
        return !shouldAskPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @SuppressLint("NewApi")
    public static boolean hasOverdrawPermission(Context context) {
        if (shouldAskPermission()) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    @SuppressLint("NewApi")
    public static boolean canAskPermission(Activity activity, String permission) {
        if (activity.shouldShowRequestPermissionRationale(permission))
            return true;
        if (isFirstTimeAskingPermission(activity, permission)) {
            return true;
        }
        return false;
    }

    @SuppressLint("NewApi")
    public static void checkPermission(final Context context, final String permission,
                                       final PermissionAskListener listener) {

        // runtime permissions apply and the permission is not granted yet
        if (shouldAskPermission(context, permission)) {

            // should we show a explanation?
            if (((Activity) context).shouldShowRequestPermissionRationale(permission)) {

                // explain the user why we need this permission
                listener.onPermissionPreviouslyDenied();

            }
            // first time
            else if (isFirstTimeAskingPermission(
                    context, permission)) {
                listener.onPermissionAsk();
            } else {
                // permission is disabled; it has to be enabled from the settings
                listener.onPermissionDisabled();
            }

        }
        // yes already have permission
        else {
            listener.onPermissionGranted();
        }
    }

    /**
     * Stores the value under the permission name in the private "FILE" preferences, written
     * asynchronously through apply.
     */
    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime) {
        SharedPreferences sharedPreference = context.getSharedPreferences(
                "FILE", Context.MODE_PRIVATE);
        sharedPreference.edit().putBoolean(permission, isFirstTime).apply();
    }

    public static boolean isFirstTimeAskingPermission(Context context,
                                                      String permission) {
        // Defaults to true for a permission that has never been stored.
        return context.getSharedPreferences("FILE", Context.MODE_PRIVATE)
                .getBoolean(permission, true);
    }
}
