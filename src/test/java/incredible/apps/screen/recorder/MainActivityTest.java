/*
 * Robolectric tests of MainActivity and of the app's rate and permission rules, each starting from
 * TestSupport.freshApp(). Helpers launch the activity and drain queued work with TestSupport.idle
 * after every launch or click, so assertions see the fragment changes and dialogs that follow.
 * Tests read state through the activity title, fragments tagged fragment_ plus an index, started
 * intents, the latest alert dialog and the default SharedPreferences.
 * ScreenRecorderApp.isPurchased is a static that requiredPermissionsRule changes, so its value is
 * saved when the test instance is built and put back after each test.
 */
package incredible.apps.screen.recorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import incredible.apps.screen.recorder.util.Pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * Captured for each test instance before its test body runs.
     */
    private final boolean purchased = ScreenRecorderApp.isPurchased;
    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.freshApp();
    }

    @After
    public void tearDown() {
        ScreenRecorderApp.isPurchased = purchased;
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle(0);
        return activity;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle(0);
    }

    /** The only shown view whose text is the given one, inside root. */
    private static View viewWithText(View root, CharSequence text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match is required, so a duplicated or missing label fails here rather than
        // clicking the wrong view; the search matches the text case-insensitively as a substring.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getTitle().toString();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void launchAsksForPermissionsAndThenShowsVideos() {
        MainActivity activity = launch();
        assertEquals(app.getString(R.string.title_allow_perm), activity.getTitle().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
        // Tag fragment_-1 marks the permission screen; the tabs use fragment_0 upward.
        assertTrue(activity.getFragmentManager().findFragmentByTag("fragment_-1") instanceof PermissionFragment);
        click(activity, R.id.perm_allow);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Storage and microphone are requested, in that order, without camera.
        assertEquals(Arrays.asList(STORAGE, MIC), Arrays.asList(request.requestedPermissions));

        // Permissions are granted and a new activity is launched, not the same one resumed, so the
        // check runs again from onCreate.
        TestSupport.grantAll(app);
        activity = launch();
        assertEquals(app.getString(R.string.title_recording), activity.getTitle().toString());
        assertTrue(activity.getFragmentManager().findFragmentByTag("fragment_0") instanceof RecordListFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
    }

    @Test
    public void tabsOpenTheirScreensAndUpgradeLeadsToTheStore() {
        TestSupport.grantAll(app);
        MainActivity activity = launch();
        // Pairs of tab id and expected title; the i-th tab must add fragment_(i+1) and remove
        // fragment_i, e.g. t_images replaces fragment_0 with fragment_1.
        int[][] tabs = {{R.id.t_images, R.string.title_screenshot}, {R.id.t_setting, R.string.title_settings},
                {R.id.t_more, R.string.title_buy_pro}};
        Class<?>[] screens = {RecordListFragment.class, SettingFragment.class, BuyProFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            click(activity, tabs[i][0]);
            assertEquals(app.getString(tabs[i][1]), activity.getTitle().toString());
            assertEquals(screens[i], activity.getFragmentManager().findFragmentByTag("fragment_" + (i + 1)).getClass());
            assertEquals(null, activity.getFragmentManager().findFragmentByTag("fragment_" + i));
        }
        // After the loop the last tab, t_more, holds the buy screen under fragment_3.
        View upgrade = activity.getFragmentManager().findFragmentByTag("fragment_3").getView();
        viewWithText(upgrade, app.getString(R.string.btn_alert_buy)).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=incredible.apps.screen.recorder.hd.pro", store.getDataString());

        assertFalse(ScreenRecorderApp.isPurchased);
        viewWithText(upgrade, "Why upgrade?").performClick();
        assertEquals(app.getString(R.string.title_buy_pro), dialogTitle());
    }

    @Test
    public void aTabPickedAfterRecreationReplacesTheRestoredOne() {
        TestSupport.grantAll(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate restores the earlier fragment from saved state; the tab click must replace it
        // rather than add beside it, leaving one fragment.
        controller.recreate();
        click(controller.get(), R.id.t_images);
        assertEquals(1, controller.get().getFragmentManager().getFragments().size());
    }

    @Test
    public void aboutAndRateMenuItems() {
        TestSupport.grantAll(app);
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AboutActivity.class.getName(), started.intent.getComponent().getClassName());
        // receiveResult below replays a result for this same intent.
        assertEquals(2, started.requestCode);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started.intent).setup().get();
        assertEquals(app.getString(R.string.app_name), ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals(app.getString(R.string.about_version, "1.0"), ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_rate);
        // The rate item shows its dialog at once, without the launch-count rule.
        assertEquals("Review App", dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Launch count 1 is due for the prompt: an OK result (e.g. back from About) shows it.
        prefs().edit().putInt("total_launch", 1).commit();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("Please take few moment to review this app", dialogTitle());
    }

    @Test
    public void canShowRateRule() {
        // canShowRate lives on the Application, so freshApp's instance is cast to reach it.
        ScreenRecorderApp rate = (ScreenRecorderApp) app;
        // Launch count 0: not due, the first call of the process stores count 1, later calls store nothing.
        assertFalse(rate.canShowRate());
        assertEquals(1, prefs().getInt("total_launch", 0));
        assertFalse(rate.canShowRate());
        assertEquals(1, prefs().getInt("total_launch", 0));
        // A new process at count 1 (no prompt shown yet) shows it and stores count 2 and the time.
        ReflectionHelpers.setStaticField(ScreenRecorderApp.class, "appCount", -1);
        long before = System.currentTimeMillis();
        assertTrue(rate.canShowRate());
        assertEquals(2, prefs().getInt("total_launch", 0));
        long shown = prefs().getLong("show_rate_time", -1);
        // The stored time is bracketed by clock reads taken before and after the call.
        assertTrue(shown >= before && shown <= System.currentTimeMillis());
        // Within 5 hours count 6 is not due; after 5 hours counts 6 and 11 are, 7 is not.
        ReflectionHelpers.setStaticField(ScreenRecorderApp.class, "appCount", -1);
        prefs().edit().putInt("total_launch", 6).commit();
        assertFalse(rate.canShowRate());
        // Five hours and one second before now, just past the 5-hour mark.
        long old = System.currentTimeMillis() - 5 * 3600_000L - 1000;
        for (int count : new int[]{6, 7, 11}) {
            prefs().edit().putInt("total_launch", count).putLong("show_rate_time", old).commit();
            // 6 and 11 pass and 7 fails; each round rewrites both preferences, so the time stored
            // by a passing call does not carry into the next round.
            assertEquals(count != 7, rate.canShowRate());
        }
    }

    @Test
    public void requiredPermissionsRule() {
        MainActivity activity = launch();
        // With default preferences only storage is needed now; Free and Pro list what each edition
        // can need.
        assertEquals(Arrays.asList(STORAGE), activity.getRequiredPermissionsNow());
        assertEquals(Arrays.asList(STORAGE, MIC), activity.getRequiredPermissionsFree());
        assertEquals(Arrays.asList(STORAGE, MIC, CAMERA), activity.getRequiredPermissionsPro());
        Pref.getInstance().setRecordAudio(true);
        Pref.getInstance().setUseCamera(true);
        // Camera stays out while isPurchased is false, even with the camera option on.
        assertEquals(Arrays.asList(STORAGE, MIC), activity.getRequiredPermissionsNow());
        ScreenRecorderApp.isPurchased = true;
        assertEquals(Arrays.asList(STORAGE, MIC, CAMERA), activity.getRequiredPermissionsNow());
        Pref.getInstance().setUseCamera(false);
        assertEquals(Arrays.asList(STORAGE, MIC), activity.getRequiredPermissionsNow());
        // A granted permission drops out of the list, leaving the microphone.
        shadowOf(app).grantPermissions(STORAGE);
        assertEquals(Arrays.asList(MIC), activity.getRequiredPermissionsNow());
        TestSupport.grantAll(app);
        List<String> none = new ArrayList<>();
        // Once everything is granted, all three lists are empty, compared with an empty list
        // through equals.
        assertEquals(none, activity.getRequiredPermissionsNow());
        assertEquals(none, activity.getRequiredPermissionsFree());
        assertEquals(none, activity.getRequiredPermissionsPro());
    }
}
