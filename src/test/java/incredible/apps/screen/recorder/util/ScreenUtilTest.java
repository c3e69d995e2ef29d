/*
 * Checks, under Robolectric, the sizes ScreenUtil picks from a display's width, height and
 * density, an orientation flag and a camera width and height, plus a frame rate and a percentage
 * for recordings. Each case calls calculateRecordingInfo or calculateScreenInfo with fixed numbers
 * and compares the result's width and height.
 */
package incredible.apps.screen.recorder.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreenUtilTest {

    /**
     * Comparing both sides as "WxH" strings makes a failure report width and height together.
     */
    private static void assertSize(int width, int height, ScreenUtil.RecordingInfo info) {
        assertEquals(width + "x" + height, info.width + "x" + info.height);
    }

    private static void assertSize(int width, int height, ScreenUtil.ScreenInfo info) {
        assertEquals(width + "x" + height, info.width + "x" + info.height);
    }

    @Test
    public void recordingInfoWithoutCameraProfileUsesScaledDisplay() {
        // Here -1, -1 stands for no camera profile, and 75 percent of 1080x1920 gives 810x1440.
        ScreenUtil.RecordingInfo info = ScreenUtil.calculateRecordingInfo(1080, 1920, 480, false, -1, -1, 30, 75);
        assertSize(810, 1440, info);
        assertEquals(30, info.frameRate);
        assertEquals(480, info.density);
    }

    @Test
    public void recordingInfoKeepsSizeTheCameraCovers() {
        assertSize(1080, 1920, ScreenUtil.calculateRecordingInfo(1080, 1920, 480, false, 1920, 1080, 25, 100));
        assertSize(1920, 1080, ScreenUtil.calculateRecordingInfo(1920, 1080, 480, true, 1920, 1080, 25, 100));
    }

    @Test
    public void recordingInfoPortraitResizesToCameraShortSide() {
        // 720 is the camera's short side: 1080 scales by 720/1080 to 720, and 2340 by the same
        // factor to 1560.
        ScreenUtil.RecordingInfo info = ScreenUtil.calculateRecordingInfo(1080, 2340, 420, false, 1280, 720, 60, 100);
        assertSize(720, 1560, info);
        assertEquals(60, info.frameRate);
        assertEquals(420, info.density);
    }

    @Test
    public void recordingInfoLandscapeResizesToCameraHeight() {
        assertSize(1560, 720, ScreenUtil.calculateRecordingInfo(2340, 1080, 480, true, 1280, 720, 30, 100));
    }

    @Test
    public void recordingInfoPercentageScalesBeforeCameraFit() {
        // At 50 percent 1080x1920 becomes 540x960, already within the camera's 720, so it stays;
        // at 75 percent 1440x2560 becomes 1080x1920, which is then fitted down to 720x1280.
        assertSize(540, 960, ScreenUtil.calculateRecordingInfo(1080, 1920, 480, false, 1280, 720, 30, 50));
        assertSize(720, 1280, ScreenUtil.calculateRecordingInfo(1440, 2560, 480, false, 1280, 720, 30, 75));
    }

    @Test
    public void screenInfoFollowsTheSameFitRules() {
        ScreenUtil.ScreenInfo none = ScreenUtil.calculateScreenInfo(1080, 2340, 420, false, -1, -1);
        assertSize(1080, 2340, none);
        assertEquals(420, none.density);
        assertSize(1080, 1920, ScreenUtil.calculateScreenInfo(1080, 1920, 480, false, 1920, 1080));
        assertSize(720, 1560, ScreenUtil.calculateScreenInfo(1080, 2340, 420, false, 1280, 720));
        assertSize(1560, 720, ScreenUtil.calculateScreenInfo(2340, 1080, 420, true, 1280, 720));
    }
}
