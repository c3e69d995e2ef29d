/*
 * Main screen that shows one tab at a time in frame_content and remembers it in cIndex, tagging
 * each added fragment "fragment_" plus that index. startFragment removes the current tab by that
 * tag, picks the next fragment, title and tab highlight, and shows a permission screen in its
 * place while storage, microphone, camera or overlay access is still missing. The record button
 * starts RecordService through CaptureHelper's capture request, or stops it if it is already
 * running. Clicks on settings rows come to onViewClicked, which opens purchase prompts, seek-bar
 * dialogs or a colour picker, or toggles the row's control. Pref.init in onCreate must run before
 * any Pref.getInstance call here.
 */
package incredible.apps.screen.recorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.chiralcode.colorpicker.ColorPickerDialog;

import incredible.apps.screen.recorder.service.RecordService;
import incredible.apps.screen.recorder.util.CaptureHelper;
import incredible.apps.screen.recorder.util.Logger;
import incredible.apps.screen.recorder.util.PermissionUtil;
import incredible.apps.screen.recorder.util.Pref;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ParentActivity {
    private TextView tvImage, tvVideos, tvSettings, tvMore;
    private TextView lastSelectedView;
    /**
     * Index of the tab now shown, and the suffix of its fragment tag. -1 means no tab: it is set
     * before the first tab and while the permission screen is up.
     */
    private int cIndex = -1;
    private int primaryNormal;
    private String appName;
    /**
     * Opaque ARGB tint that setSelectedView applies to the selected tab's icon and text.
     */
    private int color = 0xFFF04849;



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_about) {
            // Opened for a result with code 2, so coming back with RESULT_OK reaches the rate
            // prompt in onActivityResult.
            startActivityForResult(new Intent(this, AboutActivity.class), 2);
            return true;
        } else if (item.getItemId() == R.id.action_rate) {
            rate(this, true);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared review prompt. manual is true from the menu and false for automatic prompts, and it
     * only changes the title and the neutral button label. The neutral button has no listener, so
     * it just closes the dialog.
     */
    public static void rate(final Activity activity, boolean manual) {
        new AlertDialog.Builder(activity)
                .setTitle(manual ? "Review App" : "Please take few moment to review this app")
                .setMessage("How is your experience with Screen Recorder HD?")
                .setPositiveButton("I Like", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The store-app scheme is tried first. If startActivity throws, for
                        // example when no app handles that scheme, the web store page is opened
                        // instead.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                            activity.startActivity(intent);
                        } catch (Exception ee) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName()));
                            activity.startActivity(intent);
                        }
                    }
                })
                .setNegativeButton("Not Really", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens an email chooser with a prefilled subject. Any exception is
                        // swallowed, so the button may do nothing on a device that has no mail
                        // app.
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("message/rfc822");
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@recorder.example"});
                            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + "- Review Feedback");
                            activity.startActivity(Intent.createChooser(intent, "Send Email"));

                            Toast.makeText(activity, "Please send us feedback where we can improve", Toast.LENGTH_LONG).show();
                        } catch (Exception x) {
                        }
                    }
                })

                .setNeutralButton(manual ? "Cancel" : "Ask me Later", null)
                .create()
                .show();
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_main);
        // Must come before startFragment and initPayment, because both reach Pref.getInstance.
        Pref.init(getApplicationContext());
        primaryNormal = ContextCompat.getColor(this, R.color.primary_normal);
        appName = getResources().getString(R.string.app_name);

        // The recents screen then shows the app name, the rendered icon and the primary colour.
        setTaskDescription(new ActivityManager.TaskDescription(appName, rasterizeTaskIcon(), primaryNormal));

        tvImage = (TextView) findViewById(R.id.t_images);
        tvVideos = (TextView) findViewById(R.id.t_videos);
        tvSettings = (TextView) findViewById(R.id.t_setting);
        tvMore = (TextView) findViewById(R.id.t_more);

        // Only a fresh start adds the first tab. After recreation the fragment manager restores
        // the old fragment itself, and adding tab 0 again would stack a second one.
        if (savedInstanceState == null) {
            startFragment(0);
            initPayment();

        } else {
            // The restored fragment keeps its tag, so the index it is tagged with comes back too.
            cIndex = savedInstanceState.getInt("cIndex");
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, cIndex would come back as -1. The next startFragment would then look up
        // "fragment_-1", fail to remove the restored fragment, and add the new tab on top of it.
        outState.putInt("cIndex", cIndex);
    }

    /**
     * Premium users get the ad frame emptied, and the tab with index 3 is rebuilt as ProFragment
     * when cIndex is 3 and the purchase flag is set. Other users may get the automatic review
     * prompt, if the app object allows it.
     */
    private void initPayment() {
        if (Pref.getInstance().isPremium()) {
            FrameLayout frame = (FrameLayout) findViewById(R.id.ad_frame);
            frame.removeAllViews();
            if (cIndex == 3 && ScreenRecorderApp.isPurchased) {

                // The old fragment is found by its tag and removed first, so the new one under the
                // same tag does not end up stacked over it.
                Fragment fragment = getFragmentManager().findFragmentByTag("fragment_" + cIndex);
                if (fragment != null) {
                    getFragmentManager().beginTransaction().remove(fragment).commit();
                }
                if (ScreenRecorderApp.isPurchased) {
                    setTitle(R.string.title_pro_features);
                    tvMore.setText(R.string.tab_more);
                    fragment = ProFragment.getInstance();
                    getFragmentManager().beginTransaction().add(R.id.frame_content, fragment, "fragment_" + cIndex).commit();
                }
            }
        } else {
            if(((ScreenRecorderApp)getApplication()).canShowRate())
                rate(MainActivity.this, false);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtil handles the outcome first. Then startFragment(0) checks the permissions
        // again. While the permission screen is up, cIndex is -1, so the call is not skipped and
        // either shows the videos tab or keeps the permission screen.
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        startFragment(0);
    }

    public void onAllowPermissionClick(View v) {
        // true requests the full permission set for the user's tier, not only what the current
        // preferences need.
        allowPermissions(true);
    }
    public void onPurchaseClick(View v) {
        // Opens the store page of a separate pro package, with the same store-app-then-web
        // fallback as the review prompt.
        try {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=incredible.apps.screen.recorder.hd.pro"));
            startActivity(intent);
        } catch (Exception ee) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=incredible.apps.screen.recorder.hd.pro"));
            startActivity(intent);
        }
    }





    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service can start or stop while this screen is in the background, so the record icon
        // is refreshed from the running-service list on every resume.
        ImageButton btnRecord = (ImageButton) findViewById(R.id.fab_record);
        btnRecord.setImageResource(checkService(getApplicationContext(), RecordService.class) ? R.drawable.ic_stop_white_24dp : R.drawable.ic_videocam_white_24dp);

    }

    /**
     * Reports whether any running service has the given class's fully qualified name. It scans
     * every entry that ActivityManager.getRunningServices returns.
     */
    static boolean checkService(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    public void onImages(View v) {
        startFragment(1);
    }


    public void onVideos(View v) {
        startFragment(0);
    }

    public void onRecord(View v) {
        // Acts as a toggle. A running recorder is stopped and the icon is reset. Otherwise the
        // screen-capture request is started, and the icon changes only once onActivityResult
        // accepts it.
        if (checkService(getApplicationContext(), RecordService.class)) {
            stopService(new Intent(this, RecordService.class));
            ImageButton btnRecord = (ImageButton) findViewById(R.id.fab_record);
            btnRecord.setImageResource(R.drawable.ic_videocam_white_24dp);
        } else {
            onLaunchClicked();
        }
    }

    public void onSettings(View v) {
        startFragment(2);
    }

    public void onPremium(View v) {
        startFragment(3);
    }

    /**
     * selected true tints the compound drawables and text of the last selected tab with color.
     * selected false clears the tint and sets the text to grey. Null drawable slots (no icon on
     * that side) are skipped.
     */
    private void setSelectedView(boolean selected) {
        if (lastSelectedView == null) return;

        for (Drawable drawable : lastSelectedView.getCompoundDrawables()) {
            if (drawable != null)
                if (selected) {
                    drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                } else {
                    drawable.clearColorFilter();
                }
        }
        lastSelectedView.setTextColor(selected ? color : 0xFF676767);
    }


    public void startFragment(int index) {
        // Picking the tab already shown does nothing. -1 never matches 0 to 3, so leaving the
        // permission screen always goes through.
        if (cIndex == index) return;
        // With cIndex at -1 this looks up "fragment_-1", which is the permission screen's tag, so
        // that screen is removed too.
        Fragment current = getFragmentManager().findFragmentByTag("fragment_" + cIndex);
        if (current != null) {
            getFragmentManager().beginTransaction().remove(current).commit();
            if (lastSelectedView != null) {
                setSelectedView(false);
            }

        }
        Fragment fragment = null;
        // cIndex is set before the switch. An index outside 0 to 3 leaves fragment null, so
        // nothing is added unless the permission screen takes over.
        cIndex = index;
        switch (index) {
            case 0:
                // The videos tab passes 1 to RecordListFragment and the images tab passes 0. The
                // same fragment class serves both lists.
                fragment = RecordListFragment.getInstance(1);
                setTitle(R.string.title_recording);

                lastSelectedView = tvVideos;
                break;
            case 1:
                fragment = RecordListFragment.getInstance(0);
                setTitle(R.string.title_screenshot);
                lastSelectedView = tvImage;

                break;
            case 2:
                fragment = SettingFragment.getInstance();
                setTitle(R.string.title_settings);

                lastSelectedView = tvSettings;

                break;
            case 3:
                // Tab 3 shows ProFragment for buyers and BuyProFragment otherwise, and relabels
                // the tab to match.
                if (ScreenRecorderApp.isPurchased) {
                    setTitle(R.string.title_pro_features);
                    fragment = ProFragment.getInstance();
                    lastSelectedView = tvMore;
                    tvMore.setText(R.string.tab_more);
                } else {
                    fragment = BuyProFragment.getInstance();
                    setTitle(R.string.title_buy_pro);

                    lastSelectedView = tvMore;
                    tvMore.setText(R.string.tab_upgrade);
                }


                break;

        }
        // Checked after the switch, so a missing permission or missing overlay access replaces
        // whatever tab was chosen. For example, startFragment(2) with storage not granted shows
        // PermissionFragment and not the settings tab.
        List<String> permissions = getRequiredPermissionsNow();
        if (permissions.size() > 0 || !PermissionUtil.hasOverdrawPermission(getApplicationContext())) {
            fragment = PermissionFragment.getInstance();
            setTitle(R.string.title_allow_perm);
            lastSelectedView = tvMore;
            tvMore.setText(R.string.alert_btn_allow);
            findViewById(R.id.bottom_bar).setVisibility(View.INVISIBLE);
            // Resetting to -1 means the permission screen is tagged "fragment_-1", and the next
            // startFragment call with any tab index will remove it.
            cIndex = -1;
        } else {
            findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
            tvMore.setText(ScreenRecorderApp.isPurchased ? R.string.tab_more : R.string.tab_upgrade);
        }

        // Tinting happens only once a fragment is actually added, so an unknown index leaves no
        // tab highlighted.
        if (fragment != null) {
            setSelectedView(true);
            getFragmentManager().beginTransaction().add(R.id.frame_content, fragment, "fragment_" + cIndex).commit();
        }
    }



    private void onLaunchClicked() {

        Logger.d("Attempting to acquire permission to screen capture.");
        // The result of this request arrives in onActivityResult, where CaptureHelper handles it.
        CaptureHelper.fireScreenCaptureIntent(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When CaptureHelper accepts the capture result, the icon changes to stop, the home screen
        // is opened and this activity finishes. That leaves the screen free to record while the
        // service runs.
        if (CaptureHelper.handleActivityResult(this, requestCode, resultCode, data)) {
            ImageButton btnRecord = (ImageButton) findViewById(R.id.fab_record);
            btnRecord.setImageResource(R.drawable.ic_stop_white_24dp);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else if (requestCode == PermissionUtil._REQ_PERMISSION_OVERDRAW) {
            startFragment(0);

        } else if (requestCode == PermissionUtil._REQ_PERMISSION_MANUALLY) {
            startFragment(0);

        } else {
            // Every other result, such as About (2) or Watermark (31), may trigger the automatic
            // review prompt, but only on RESULT_OK and only if the app object allows it.
            super.onActivityResult(requestCode, resultCode, data);
            if (((ScreenRecorderApp) getApplication()).canShowRate() && resultCode == Activity.RESULT_OK) {
                rate(MainActivity.this, false);
            }

        }


    }

    @NonNull
    private Bitmap rasterizeTaskIcon() {
        // The camera icon is tinted white and drawn over the whole square bitmap. The bitmap's
        // side is the launcher's large icon size, so the icon scales to fill it.
        Drawable logo = getResources().getDrawable(R.drawable.ic_videocam_white_24dp, getTheme());
        logo.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        int iconSize = am.getLauncherLargeIconSize();
        Bitmap result = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        logo.setBounds(0, 0, iconSize, iconSize);

        logo.draw(canvas);

        return result;
    }

    public void onPremiumClicked(View v) {
        onPremiumDialog();

    }

    private void onPremiumDialog() {
        // Buyers never see the upgrade dialog, so every caller can invoke it without checking
        // first.
        if (ScreenRecorderApp.isPurchased) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_buy_pro)
                .setMessage(R.string.alert_msg_upgrade)
                .setPositiveButton(R.string.btn_alert_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=incredible.apps.screen.recorder.hd.pro"));
                            startActivity(intent);
                        } catch (Exception ee) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=incredible.apps.screen.recorder.hd.pro"));
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    public void onViewClicked(View v) {
        // For non-buyers, the watermark, camera and snipping rows only open the upgrade dialog and
        // return before any toggle below.
        if (!ScreenRecorderApp.isPurchased) {
            if (v.getId() == R.id.view_watermark) {
                onPremiumDialog();
                return;
            } else if (v.getId() == R.id.view_use_camera) {
                onPremiumDialog();
                return;
            } else if (v.getId() == R.id.view_snipping) {
                onPremiumDialog();
                return;
            }
        }
        // Only buyers open the custom watermark editor. Non-buyers fall through to the generic row
        // handling.
        if (v.getId() == R.id.view_cwatermark && ScreenRecorderApp.isPurchased) {
            startActivityForResult(new Intent(MainActivity.this, WatermarkActivity.class), 31);
            return;
        } else if (v.getId() == R.id.lin_camera_opacity) {
            // Each camera row passes its own value label, so the dialog can update it when the
            // slider is released.
            showAlertDialog(CAM_OPACITY, (TextView) v.findViewById(R.id.tv_cam_opacity));
            return;
        } else if (v.getId() == R.id.lin_camera_width) {
            showAlertDialog(CAM_SIZE, (TextView) v.findViewById(R.id.tv_cam_size));
            return;
        } else if (v.getId() == R.id.view_drawcolor) {
            // Settings rows are LinearLayouts whose third child (index 2) is the control. Here it
            // is a colour swatch: the picked colour is saved as the brush colour and tints the
            // swatch.
            if (v instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) v;
                if (linearLayout.getChildCount() > 2) {
                    final View child = linearLayout.getChildAt(2);
                    if (child != null && child instanceof ImageView) {
                        new ColorPickerDialog(MainActivity.this, Pref.getInstance().getBrushColor(), new ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                Pref.getInstance().setBrushColor(color);
                                ((ImageView) child).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                            }

                            @Override
                            public void onDismiss() {

                            }
                        }).show();
                    }
                }
            }
        }

        // Generic row handling: a click anywhere on the row toggles its Switch or opens its
        // Spinner. The draw-colour row also reaches this point, but its third child is an
        // ImageView, so nothing further happens.
        if (v instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) v;
            if (linearLayout.getChildCount() > 2) {
                View child = linearLayout.getChildAt(2);
                if (child != null && child instanceof Switch) {
                    ((Switch) child).toggle();
                }
                if (child != null && child instanceof Spinner) {
                    ((Spinner) child).performClick();
                }
            }
        }

    }

    /**
     * Selects which preference showAlertDialog edits. Any value other than CAM_OPACITY is set up
     * as size, but onStopTrackingTouch saves only these two.
     */
    private final static int CAM_OPACITY = 0;
    private final static int CAM_SIZE = 1;

    @SuppressLint("InflateParams")
    private void showAlertDialog(final int type, final TextView view) {
        String title = null;
        int max = 0;
        int curValue = 0;
        if (type == CAM_OPACITY) {
            title = getString(R.string.alert_title_adjust_cameropacity);
            curValue = Pref.getInstance().getCameraOpacity();
            max = 255;
        } else {
            title = getString(R.string.alert_title_adjust_camerasize);
            curValue = Pref.getInstance().getCameraSize();
            max = 100;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(title);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_seekbar, null);
        builder.setView(dialogView);
        // OK has no listener. The value is saved in onStopTrackingTouch as soon as the thumb is
        // released, so closing the dialog by any means keeps the last released value.
        builder.setPositiveButton(R.string.action_ok, null);
        final SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.dl_seek);
        final TextView tvSeek = (TextView) dialogView.findViewById(R.id.dl_tv_seek);
        // The seek bar range is 0 to max. That is 0 to 255 for opacity and 0 to 100 for size.
        seekBar.setMax(max);

        // The percentage is taken against the bar's top value. For example, opacity 127 gives 127
        // * 100 / 255 = 49%, and size 50 gives 50 * 100 / 100 = 50%.
        int percentage = ((curValue * 100) / max);

        tvSeek.setText(String.valueOf(percentage) + "%");

        seekBar.setProgress(curValue);


        // The listener needs a final copy, because max is reassigned above.
        final int finalMax = max;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Live label while dragging, using the same truncating integer math as the initial
                // label, so 200 of 255 shows 78%.
                int percentage = ((progress * 100) / finalMax);

                tvSeek.setText(String.valueOf(percentage) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (type == CAM_OPACITY) {
                    // The row label scales as the dialog does: 127 / 2.55 = 49.8, which is
                    // truncated to 49 %. The raw progress is stored, not the percentage.
                    view.setText((int) (seekBar.getProgress() / 2.55f) + " %");
                    Pref.getInstance().setCameraOpacity(seekBar.getProgress());
                } else if (type == CAM_SIZE) {
                    Pref.getInstance().setCameraSize(seekBar.getProgress());
                    // For size the raw progress 0 to 100 is shown directly as the percent value.
                    view.setText(seekBar.getProgress() + " %");
                }
            }
        });
        builder.create().show();
    }

    public void allowPermissions(boolean showAll) {
        // showAll picks the whole tier list: storage, microphone and camera for buyers, storage
        // and microphone otherwise. Without it, only what the current preferences need is
        // requested.
        List<String> permissions = showAll ? (ScreenRecorderApp.isPurchased ? getRequiredPermissionsPro() : getRequiredPermissionsFree()) : getRequiredPermissionsNow();
        if (permissions.size() == 0) {
            // No runtime permission is missing, so only overlay access can be missing. Its
            // settings screen reports back through _REQ_PERMISSION_OVERDRAW.
            if (!PermissionUtil.hasOverdrawPermission(getApplicationContext())) {
                PermissionUtil.startOverDrawSettingsAlert(MainActivity.this);
            }
        } else {
            // When PermissionUtil.requestPermissions returns false, the app's system settings page
            // is opened instead, and that returns with _REQ_PERMISSION_MANUALLY.
            if (!PermissionUtil.requestPermissions(MainActivity.this, permissions)) {
                PermissionUtil.startAppSettingsManually(MainActivity.this);
            }
        }
    }

    public List<String> getRequiredPermissionsNow() {
        // Storage is always needed. The microphone is needed only when audio recording is on, and
        // the camera only for buyers who turned it on. For example, a free user with audio on,
        // storage granted and no microphone permission gets just RECORD_AUDIO.
        List<String> result = new ArrayList<>();
        if (!PermissionUtil.hasStoragePermission(getApplicationContext())) {
            result.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (Pref.getInstance().isRecordAudio() && !PermissionUtil.hasMicPermission(getApplicationContext())) {
            result.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ScreenRecorderApp.isPurchased && Pref.getInstance().getUseCamera() && !PermissionUtil.hasCameraPermission(getApplicationContext())) {
            result.add(Manifest.permission.CAMERA);
        }

        return result;
    }

    public List<String> getRequiredPermissionsPro() {
        // Lists every tier permission not yet granted, ignoring preferences, so the camera is
        // included even when it is off in settings.
        List<String> result = new ArrayList<>();
        if (!PermissionUtil.hasStoragePermission(getApplicationContext())) {
            result.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!PermissionUtil.hasMicPermission(getApplicationContext())) {
            result.add(Manifest.permission.RECORD_AUDIO);
        }

        if (!PermissionUtil.hasCameraPermission(getApplicationContext())) {
            result.add(Manifest.permission.CAMERA);
        }

        return result;
    }

    public List<String> getRequiredPermissionsFree() {
        // Same as the buyer list but without the camera, which free users cannot enable.
        List<String> result = new ArrayList<>();
        if (!PermissionUtil.hasStoragePermission(getApplicationContext())) {
            result.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!PermissionUtil.hasMicPermission(getApplicationContext())) {
            result.add(Manifest.permission.RECORD_AUDIO);
        }
        return result;
    }

    public void showInterstitial() {

    }

}
