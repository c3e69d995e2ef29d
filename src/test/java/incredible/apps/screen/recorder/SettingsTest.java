/*
 * Robolectric tests of MainActivity's settings and pro tabs and of WatermarkActivity. They check
 * that each control writes its value to the Pref singleton and that a rebuilt tab shows the stored
 * values. The activity is built on the first openTab and shared by every tab switch within a test,
 * and clickRow clicks a control's parent row. Tests change the static
 * ScreenRecorderApp.isPurchased, and tearDown restores the value captured when the test instance
 * was created, so it does not carry into later tests. Permissions are granted in each test rather
 * than in setUp, because one test grants only storage access.
 */
package incredible.apps.screen.recorder;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.chiralcode.colorpicker.ColorPickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import incredible.apps.screen.recorder.util.Pref;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private MainActivity activity;
    /**
     * Captured at construction, before any test body changes the static flag.
     */
    private final boolean purchased = ScreenRecorderApp.isPurchased;

    @Before
    public void setUp() {
        app = TestSupport.freshApp();
    }

    @After
    public void tearDown() {
        ScreenRecorderApp.isPurchased = purchased;
    }

    private Pref pref() {
        return Pref.getInstance();
    }

    private void openTab(int tabId) {
        // Built with setup() on the first call; later calls reuse it.
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        activity.findViewById(tabId).performClick();
        TestSupport.idle(0);
    }

    /** Clicks the row around a control; the row's onClick (MainActivity.onViewClicked) toggles child 2. */
    private void clickRow(int id) {
        ((View) activity.findViewById(id).getParent()).performClick();
        TestSupport.idle(0);
    }

    private Switch sw(int id) {
        return (Switch) activity.findViewById(id);
    }

    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        TestSupport.idle(0);
    }

    @Test
    public void settingsWriteEachSwitchAndSpinnerAndShowThemOnReopening() {
        TestSupport.grantAll(app);
        openTab(R.id.t_setting);
        // LinkedHashMap keeps insertion order, so the switches are toggled in a fixed order.
        Map<Integer, Supplier<Boolean>> switches = new LinkedHashMap<>();
        switches.put(R.id.switch_record_audio, () -> pref().isRecordAudio());
        switches.put(R.id.switch_show_countdown, () -> pref().getShowCountdown());
        switches.put(R.id.switch_show_timer, () -> pref().getCanShowTimer());
        switches.put(R.id.switch_stop_record, () -> pref().getStopOnLock());
        switches.put(R.id.switch_recording_notification, () -> pref().getRecordingNotification());
        switches.put(R.id.switch_show_touches, () -> pref().getShowTouch());
        switches.put(R.id.switch_record_pause, () -> pref().getPauseResumeRecord());
        switches.put(R.id.switch_show_pausedot, () -> pref().getShowPauseDotRecord());
        switches.put(R.id.switch_overdraw, () -> pref().getDraw());
        Map<Integer, Boolean> expected = new LinkedHashMap<>();
        for (Map.Entry<Integer, Supplier<Boolean>> e : switches.entrySet()) {
            // Each switch must first show its stored value, and a row click must then flip both.
            // The resource entry name labels a failing assertion.
            boolean before = sw(e.getKey()).isChecked();
            assertEquals(before, e.getValue().get());
            clickRow(e.getKey());
            assertEquals(activity.getResources().getResourceEntryName(e.getKey()), !before, e.getValue().get());
            expected.put(e.getKey(), !before);
        }
        select(R.id.spinner_video_bit_rate, 3);
        select(R.id.spinner_video_frame_rate, 0);
        select(R.id.spinner_video_size_percentage, 1);
        select(R.id.spinner_countdown_time, 4);
        // The spinner positions map to stored values: bit rate 3 → 75, frame rate 0 → 60, size 1 →
        // 75, countdown 4 → 5.
        assertEquals(75, pref().getVideoBitRate());
        assertEquals(60, pref().getVideoFPS());
        assertEquals(75, pref().getShowVideoSize());
        assertEquals(5, pref().getCountdownTime());

        Switch shownBefore = sw(R.id.switch_show_timer);
        openTab(R.id.t_videos);
        openTab(R.id.t_setting);
        // A different Switch object shows the tab rebuilt its views, so the checks below read
        // state restored from preferences rather than views kept alive.
        assertNotSame(shownBefore, sw(R.id.switch_show_timer));
        for (Map.Entry<Integer, Boolean> e : expected.entrySet()) {
            assertEquals(activity.getResources().getResourceEntryName(e.getKey()), e.getValue(), sw(e.getKey()).isChecked());
        }
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinner_video_bit_rate)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinner_video_frame_rate)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_video_size_percentage)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) activity.findViewById(R.id.spinner_countdown_time)).getSelectedItemPosition());
    }

    @Test
    public void audioWithoutMicPermissionSwitchesBackOff() {
        // Only storage and overlay access are granted; RECORD_AUDIO is not.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        openTab(R.id.t_setting);
        // The switch itself is clicked here, not its row.
        sw(R.id.switch_record_audio).performClick();
        TestSupport.idle(0);
        assertFalse(sw(R.id.switch_record_audio).isChecked());
        assertFalse(pref().isRecordAudio());
        assertEquals("You must allow RECORD AUDIO Permission first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brushColourRowStoresTheColourChosenInThePicker() {
        TestSupport.grantAll(app);
        openTab(R.id.t_setting);
        activity.findViewById(R.id.view_drawcolor).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ColorPickerDialog);
        assertTrue(dialog.isShowing());
        List<SeekBar> bars = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), bars);
        // Exactly three bars, taken in tree order as red, green and blue. Values 10, 20 and 30
        // then give Color.rgb(10, 20, 30) once the positive button is pressed.
        assertEquals(3, bars.size());
        bars.get(0).setProgress(10);
        bars.get(1).setProgress(20);
        bars.get(2).setProgress(30);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(0);
        assertEquals(Color.rgb(10, 20, 30), pref().getBrushColor());
    }

    private static void collect(View view, List<SeekBar> bars) {
        if (view instanceof SeekBar) {
            bars.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), bars);
            }
        }
    }

    @Test
    public void proScreenWritesItsSettings() {
        // Set so the pro screen's controls respond; tearDown puts the original value back.
        ScreenRecorderApp.isPurchased = true;
        TestSupport.grantAll(app);
        openTab(R.id.t_more);

        boolean snipping = sw(R.id.switch_snipping).isChecked();
        clickRow(R.id.switch_snipping);
        assertEquals(!snipping, pref().getUseSnipping());

        // Turning the smart button on shows a hint dialog, which is dismissed before the next
        // clicks.
        clickRow(R.id.switch_smartbutton);
        assertTrue(pref().getIsSmart());
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hint.isShowing());
        assertEquals(app.getString(R.string.alert_title_smartbutton), shadowOf(hint).getTitle().toString());
        hint.dismiss();

        clickRow(R.id.switch_watermark);
        // After the click the switch reads checked, while getShowWatermark reads false and the
        // custom watermark row is GONE.
        assertTrue(sw(R.id.switch_watermark).isChecked());
        assertFalse(pref().getShowWatermark());
        assertEquals(View.GONE, activity.findViewById(R.id.view_cwatermark).getVisibility());

        clickRow(R.id.switch_adjust_camera);
        assertTrue(pref().getCameraAdjustable());

        clickRow(R.id.switch_use_camera);
        assertTrue(sw(R.id.switch_use_camera).isChecked());
        assertTrue(pref().getUseCamera());
        // Turning the camera on reveals the camera type section.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.depend_lin_camtype).getVisibility());
        // Reopened, the screen shows the saved camera choice.
        openTab(R.id.t_setting);
        openTab(R.id.t_more);
        assertTrue(sw(R.id.switch_use_camera).isChecked());

        select(R.id.spinner_camera_effect, 2);
        assertEquals(2, pref().getCameraEffect());
        // On the face camera spinner, position 0 stores false and position 1 stores true.
        select(R.id.spinner_face_camera, 0);
        assertFalse(pref().isFaceCamera());
        select(R.id.spinner_face_camera, 1);
        assertTrue(pref().isFaceCamera());
    }

    @Test
    public void watermarkScreenShowsStoredTextAndStaysLockedUnpurchased() {
        ScreenRecorderApp.isPurchased = false;
        pref().setWaterText("My mark");
        WatermarkActivity screen = Robolectric.buildActivity(WatermarkActivity.class).setup().get();
        ViewGroup watermark = screen.findViewById(R.id.watermark);
        // The stored text appears as child 1 of the watermark view.
        assertEquals("My mark", ((TextView) watermark.getChildAt(1)).getText().toString());
        Switch text = screen.findViewById(R.id.switch_show_textwatermark);
        // Unpurchased, both watermark switches are disabled.
        assertFalse(text.isEnabled());
        assertFalse(((Switch) screen.findViewById(R.id.switch_show_logowatermark)).isEnabled());

        boolean shown = text.isChecked();
        ((View) text.getParent()).performClick();
        screen.findViewById(R.id.view_text).performClick();
        TestSupport.idle(0);
        assertEquals(shown, text.isChecked());
        assertTrue(pref().isTextWatermark());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
