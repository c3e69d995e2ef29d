/*
 * Checks that each settings-list adapter maps list positions to stored values and back, and which
 * position a value outside the list selects. Each test builds an adapter on a fresh application,
 * walks every position, and feeds each item back through getSelectedPosition. Some tests also
 * render rows with getView to check their text. The camera-effect test changes the shadow camera
 * list before each adapter is built, because the rows follow the effects the cameras report at
 * that moment.
 */
package incredible.apps.screen.recorder.adapter;

import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import incredible.apps.screen.recorder.R;
import incredible.apps.screen.recorder.TestSupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private Application app;

    @Before
    public void setUp() {
        // freshApp resets the shared singletons and returns the application the adapters are built
        // on, so values stored by an earlier test are not seen here.
        app = TestSupport.freshApp();
    }

    private String label(android.widget.BaseAdapter adapter, int position) {
        // The row is built with no recycled view and a throwaway FrameLayout parent. The row's
        // root view must be a TextView, or this cast throws.
        return ((TextView) adapter.getView(position, null, new FrameLayout(app))).getText().toString();
    }

    @Test
    public void bitRatePositionsMapToStoredTenthsAndBack() {
        VideoBitRateAdapter adapter = new VideoBitRateAdapter(app);
        // The loop starts at position 1 because position 0 is the "Auto" row, which is not a
        // number.
        for (int pos = 1; pos < adapter.getCount(); pos++) {
            // Each item is a string such as "7.5"; ten times its value gives the stored number in
            // tenths, so 7.5 becomes 75, and that number must lead back to the same position.
            int stored = (int) (Float.parseFloat(adapter.getItem(pos)) * 10);
            assertEquals(adapter.getItem(pos), pos, VideoBitRateAdapter.getSelectedPosition(stored));
        }
        assertEquals(75, (int) (Float.parseFloat(adapter.getItem(3)) * 10));
        // Stored values that match no item, such as -1 or 33, both select position 0, the Auto
        // row.
        assertEquals(0, VideoBitRateAdapter.getSelectedPosition(-1));
        assertEquals(0, VideoBitRateAdapter.getSelectedPosition(33));
        assertEquals("Auto", label(adapter, 0));
        assertEquals("7.5 Mbps", label(adapter, 3));
    }

    @Test
    public void fpsPositionsRoundTripAndUnknownSelects30() {
        VideoFPSAdapter adapter = new VideoFPSAdapter(app);
        for (int pos = 0; pos < adapter.getCount(); pos++) {
            assertEquals(pos, VideoFPSAdapter.getSelectedPosition(adapter.getItem(pos)));
        }
        // 15 is not in the list and falls back to position 3, whose item is 30.
        assertEquals(3, VideoFPSAdapter.getSelectedPosition(15));
        assertEquals(30, (int) adapter.getItem(3));
    }

    @Test
    public void sizePercentagePositionsRoundTripAndUnknownSelectsHalf() {
        VideoSizePercentageAdapter adapter = new VideoSizePercentageAdapter(app);
        for (int pos = 0; pos < adapter.getCount(); pos++) {
            assertEquals(pos, VideoSizePercentageAdapter.getSelectedPosition(adapter.getItem(pos)));
        }
        // 33 is not in the list and falls back to position 2, whose item is 50.
        assertEquals(2, VideoSizePercentageAdapter.getSelectedPosition(33));
        assertEquals(50, (int) adapter.getItem(2));
    }

    @Test
    public void countdownPositionIsSecondsMinusOne() {
        CountDownAdapter adapter = new CountDownAdapter(app);
        // There are nine rows, and each item is its position plus one: position 0 holds 1 second
        // and position 8 holds 9 seconds.
        assertEquals(9, adapter.getCount());
        for (int pos = 0; pos < adapter.getCount(); pos++) {
            assertEquals(pos + 1, (int) adapter.getItem(pos));
            assertEquals(pos, CountDownAdapter.getSelectedPosition(adapter.getItem(pos)));
        }
        // One second uses the singular unit string, and larger counts use the plural; in both, a
        // space follows the number.
        assertEquals("1 " + app.getString(R.string.time_sec), label(adapter, 0));
        assertEquals("3 " + app.getString(R.string.time_secs), label(adapter, 2));
    }

    @Test
    public void cameraTypePositionOneIsFaceCamera() {
        CameraTypeAdapter adapter = new CameraTypeAdapter(app);
        // Items are string resource ids, not labels. isFaceCamera takes a position, and only
        // position 1 is the face camera.
        assertEquals(R.string.camera_rear, (int) adapter.getItem(0));
        assertEquals(R.string.camera_face, (int) adapter.getItem(1));
        assertFalse(CameraTypeAdapter.isFaceCamera(0));
        assertTrue(CameraTypeAdapter.isFaceCamera(1));
    }

    @Test
    public void fontSelectedPositionFindsTheFontOrFallsBackToFirst() {
        FontAdapter adapter = new FontAdapter(app);
        assertTrue(adapter.getCount() > 0);
        for (int pos = 0; pos < adapter.getCount(); pos++) {
            // Here getSelectedPosition is called on the instance, and every listed font name must
            // lead back to its own row.
            assertEquals(pos, adapter.getSelectedPosition(adapter.getItem(pos)));
        }
        // A font name that is not in the list selects the first row.
        assertEquals(0, adapter.getSelectedPosition("missing.ttf"));
    }

    @Test
    public void cameraEffectsAreCappedAtNineAndLabelledByTheirCodes() {
        ShadowCameraManager cameras = shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE));
        // With both cameras removed, no effects are reported, so the adapter has no rows.
        cameras.removeCamera("0");
        cameras.removeCamera("1");
        assertEquals(0, new CameraEffectAdapter(app).getCount());
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The camera reports eleven effect codes, 0 to 10, but the adapter keeps only nine rows;
        // with the full list, row i names code i.
        shadowOf(camera).set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        cameras.addCamera("0", camera);
        CameraEffectAdapter adapter = new CameraEffectAdapter(app);
        assertEquals(9, adapter.getCount());
        assertEquals(app.getString(R.string.camera_ef_normal), label(adapter, 0));
        assertEquals(app.getString(R.string.camera_ef_mono), label(adapter, 1));
        assertEquals(app.getString(R.string.camera_ef_aqua), label(adapter, 8));
        // A camera with some of the effects: each row names the code at its place.
        cameras.removeCamera("0");
        camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, new int[]{0, 2, 8});
        cameras.addCamera("0", camera);
        adapter = new CameraEffectAdapter(app);
        // With codes {0, 2, 8}, row 1 names code 2 (negative) and row 2 names code 8 (aqua), so
        // each label follows the reported code, not the row index.
        assertEquals(app.getString(R.string.camera_ef_negative), label(adapter, 1));
        assertEquals(app.getString(R.string.camera_ef_aqua), label(adapter, 2));
    }
}
