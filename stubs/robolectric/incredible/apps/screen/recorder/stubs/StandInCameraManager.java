// Stand-in for the device's cameras (the camera service behind CameraManager): Robolectric's CameraManager lists
// none until a test adds some. This one adds, once for each application, a rear camera "0" (LENS_FACING_BACK) and a
// front camera "1" (LENS_FACING_FRONT), each with the colour effects OFF, MONO, NEGATIVE and SEPIA, when the first
// CameraManager is made; Robolectric's shadow then lists and opens them.
package incredible.apps.screen.recorder.stubs;

import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(CameraManager.class)
public class StandInCameraManager extends ShadowCameraManager {
    private static Application camerasAddedFor;

    @RealObject
    private CameraManager cameraManager;

    @Implementation
    protected void __constructor__(Context context) {
        Shadow.invokeConstructor(CameraManager.class, cameraManager, ClassParameter.from(Context.class, context));
        synchronized (StandInCameraManager.class) {
            if (camerasAddedFor != RuntimeEnvironment.getApplication()) {
                camerasAddedFor = RuntimeEnvironment.getApplication();
                addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
                addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
            }
        }
    }

    private static CameraCharacteristics camera(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        // Only the facing and the effect list are set here, while a device's camera reports many
        // more characteristics.
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, new int[]{CameraCharacteristics.CONTROL_EFFECT_MODE_OFF,
                CameraCharacteristics.CONTROL_EFFECT_MODE_MONO, CameraCharacteristics.CONTROL_EFFECT_MODE_NEGATIVE,
                CameraCharacteristics.CONTROL_EFFECT_MODE_SEPIA});
        return characteristics;
    }
}
