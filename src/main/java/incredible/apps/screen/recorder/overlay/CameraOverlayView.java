/*
 * Shows a camera preview in an overlay window. The constructor sizes and places the window, adds
 * it, and then opens the camera. Two asynchronous events call startPreview: the camera opening and
 * the TextureView's surface becoming available. startPreview goes on only when both camera and
 * texture are set, so whichever event arrives second starts the capture session. hide sets the
 * hidden flag, which makes any later onOpened or onConfigured close what it receives instead of
 * keeping it. It then closes the session, the camera and the surface before removing the window.
 */
package incredible.apps.screen.recorder.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import incredible.apps.screen.recorder.util.Logger;
import incredible.apps.screen.recorder.util.Pref;
import incredible.apps.screen.recorder.util.ScreenUtil;

import java.util.Collections;

/**
 * Live camera preview in an overlay window at the bottom-left corner. The camera (front or rear),
 * the window width (percent of the screen width), the opacity, the colour effect and whether the
 * window can be dragged come from the settings. The preview starts once both the camera is open
 * and the TextureView's surface is available.
 */
public class CameraOverlayView extends BaseMovableView {

    public static CameraOverlayView create(Context context) {
        return new CameraOverlayView(context);
    }

    /**
     * Main-looper handler that receives the camera device, session and repeating-request
     * callbacks, so they run on the same thread as the TextureView listener that shares these
     * fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextureView textureView;
    private SurfaceTexture texture;
    private Surface surface;
    private CameraDevice camera;
    private CameraCaptureSession session;
    /**
     * Effect modes the chosen camera supports; the settings store an index into this array, not a
     * mode value.
     */
    private int[] effects;
    /**
     * Stays null when no size matches, and the texture then keeps its default buffer size.
     */
    private Size previewSize;
    /**
     * Set by hide and checked in callbacks that can still arrive after the window has been
     * removed.
     */
    private boolean hidden = false;

    private CameraOverlayView(Context context) {
        super(context);
        textureView = new TextureView(context);
        // Scales the opacity setting from the 0–255 range to a 0–1 alpha; for example, 128 gives
        // about 0.5.
        textureView.setAlpha(Pref.getInstance().getCameraOpacity() / 255f);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                texture = surfaceTexture;
                startPreview();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                texture = null;
                // Clearing the texture makes any later startPreview return early; returning true
                // lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        // A 3:4 portrait window, e.g. 20 % of a 1080 px wide screen gives 216 x 288.
        int width = context.getResources().getDisplayMetrics().widthPixels * Pref.getInstance().getCameraSize() / 100;
        int height = width * 4 / 3;
        setWindowSize(width, height);
        // A negative y counts from the bottom edge, so the window's bottom sits just above the
        // navigation bar: with height 288 and a 126 px bar, y is -414, which puts the top 414 px
        // above the screen's bottom.
        setWindowPosition(ScreenUtil.dpToPx(context, 16), -height - getNavigationBarHeight(context));
        initView();
        // When dragging is off, the window keeps the base class's FLAG_NOT_TOUCHABLE, so touches
        // pass through to whatever lies below.
        if (Pref.getInstance().getCameraAdjustable()) {
            setTouchEnable(null);
        }
        openCamera();
    }

    @SuppressLint("MissingPermission")
    private void openCamera() {
        try {
            CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            // On a device with no camera, ids[0] throws; the catch below only logs it, and no
            // preview ever starts.
            String[] ids = manager.getCameraIdList();
            int facing = Pref.getInstance().isFaceCamera() ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            // Falls back to the first camera when none faces the wanted way.
            String cameraId = ids[0];
            for (String id : ids) {
                Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    cameraId = id;
                    break;
                }
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            effects = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null && map.getOutputSizes(SurfaceTexture.class) != null) {
                // The largest 4:3 size up to 1280 wide; it fills the 3:4 window once rotated.
                for (Size size : map.getOutputSizes(SurfaceTexture.class)) {
                    // Width x 3 equal to height x 4 keeps only exact 4:3 sizes, and among those
                    // the widest not above 1280 wins: from 1920x1440, 1280x960 and 640x480 it
                    // picks 1280x960.
                    if (size.getWidth() * 3 == size.getHeight() * 4 && size.getWidth() <= 1280
                            && (previewSize == null || size.getWidth() > previewSize.getWidth())) {
                        previewSize = size;
                    }
                }
            }
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    // hide can run before the camera finishes opening; the device is then closed
                    // straight away instead of being stored.
                    if (hidden) {
                        device.close();
                        return;
                    }
                    camera = device;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    device.close();
                    // Clearing the field stops a later surface callback from building a session on
                    // a closed device.
                    camera = null;
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    Logger.e("Camera error %d", error);
                    device.close();
                    camera = null;
                }
            }, handler);
        } catch (Exception e) {
            Logger.e("Unable to open camera: %s", e.toString());
        }
    }

    /**
     * Runs a repeating preview request into the TextureView, with the selected colour effect.
     * Does nothing until both the camera and the surface are ready.
     */
    private void startPreview() {
        if (camera == null || texture == null) {
            return;
        }
        try {
            if (previewSize != null) {
                // The buffer size set before the Surface is made decides the resolution the camera
                // streams into the texture; the TextureView scales it to the window.
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }
            surface = new Surface(texture);
            // Local copies let the session callback use the surface and device this call created,
            // even if the fields change before it runs.
            final Surface target = surface;
            final CameraDevice device = camera;
            device.createCaptureSession(Collections.singletonList(target), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    // A session that finishes configuring after hide is closed rather than stored.
                    if (hidden) {
                        captureSession.close();
                        return;
                    }
                    session = captureSession;
                    try {
                        CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(target);
                        int index = Pref.getInstance().getCameraEffect();
                        // A camera that reports no effects, or a stored index outside the array,
                        // leaves the preview template's default effect.
                        if (effects != null && index >= 0 && index < effects.length) {
                            builder.set(CaptureRequest.CONTROL_EFFECT_MODE, effects[index]);
                        }
                        captureSession.setRepeatingRequest(builder.build(), null, handler);
                    } catch (Exception e) {
                        Logger.e("Unable to start camera preview: %s", e.toString());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    Logger.e("Camera preview session could not be configured.");
                }
            }, handler);
        } catch (Exception e) {
            Logger.e("Unable to start camera preview: %s", e.toString());
        }
    }

    /**
     * Closes the preview session and the camera, then removes the window.
     */
    @Override
    public void hide() {
        hidden = true;
        // The session is closed before its camera, and the Surface is released only after both,
        // before the window is removed.
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        super.hide();
    }

    @Override
    View getView() {
        return textureView;
    }
}
