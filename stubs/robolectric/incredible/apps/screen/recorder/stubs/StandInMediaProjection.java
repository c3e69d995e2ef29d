// Stand-in for the system side of a screen capture (the projection service behind MediaProjection, and the
// compositor that mirrors the screen into a projection's virtual displays), which Robolectric lacks. The real
// MediaProjection runs on a session object (IMediaProjection) kept here: stop() reaches the registered callbacks'
// onStop() through it. A callback must be registered before capturing only when the app targets Android 14+, as on
// the platform (Robolectric's compat switch always demands it). Every virtual display made from a live projection
// gets a frame of the screen about every 33 ms, posted on the main looper into its surface
// (lockCanvas/unlockCanvasAndPost), until the display is released or the projection stopped. A frame is a bitmap of
// the display's size: SCREEN_COLOR, and under native graphics the windows that are shown drawn over it at their
// places (legacy graphics draw no pixels, so there it stays plain SCREEN_COLOR). In neither mode does what is drawn
// into a surface reach an ImageReader's images, so the last frame posted into each surface is kept here for
// StandInImagePlanes, which gives those images their pixels.
package incredible.apps.screen.recorder.stubs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.hardware.display.VirtualDisplayConfig;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(MediaProjection.class)
public class StandInMediaProjection {
    /** What the screen shows in every frame (opaque white reads the same in any byte order). */
    public static final int SCREEN_COLOR = Color.WHITE;
    /**
     * A fixed rate of about 30 frames a second, while a device composes frames as the screen
     * changes, at its refresh rate.
     */
    private static final long FRAME_MS = 33;
    private static final Map<Surface, Bitmap> FRAMES = Collections.synchronizedMap(new WeakHashMap<Surface, Bitmap>());

    @RealObject
    private MediaProjection realObject;

    /** The system's record of one granted projection. */
    static class Session implements InvocationHandler {
        private IMediaProjectionCallback callback;
        volatile boolean stopped;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "start":
                    callback = (IMediaProjectionCallback) args[0];
                    return null;
                case "stop":
                    if (!stopped) {
                        stopped = true;
                        callback.onStop();
                    }
                    return null;
                case "isValid":
                    return !stopped;
                case "canProjectVideo":
                    return true;
                case "applyVirtualDisplayFlags":
                    return args[0];
                case "asBinder":
                    // A new Binder on every call, so it differs each time, unlike a real session's
                    // one binder.
                    return new Binder();
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "StandInMediaProjection.Session";
            }
            Class<?> type = method.getReturnType();
            // Any other method only answers false, -1 or null here.
            return type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) (-1) : null;
        }
    }

    static IMediaProjection newSession() {
        return (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, new Session());
    }

    /** From Android 14 on, apps targeting it must register a callback before capturing (Robolectric always asks). */
    @Implementation
    protected boolean shouldMediaProjectionRequireCallback() {
        Context context = ReflectionHelpers.getField(realObject, "mContext");
        return context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(VirtualDisplayConfig.Builder builder, VirtualDisplay.Callback callback,
                                                  Handler handler) {
        final VirtualDisplay display = reflector(MediaProjectionReflector.class, realObject)
                .createVirtualDisplay(builder, callback, handler);
        if (display == null) {
            return null;
        }
        final Session session = (Session) Proxy.getInvocationHandler(realObject.getProjection());
        VirtualDisplayConfig config = builder.build();
        // The size is taken once, so a later VirtualDisplay.resize() keeps the old frame size
        // here, while a device mirrors at the new size.
        final Bitmap frame = Bitmap.createBitmap(config.getWidth(), config.getHeight(), Bitmap.Config.ARGB_8888);
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                if (display.getToken() == null || session.stopped) {
                    return;
                }
                Surface surface = display.getSurface();
                if (surface != null && surface.isValid()) {
                    paintScreen(frame);
                    FRAMES.put(surface, frame);
                    Canvas canvas = surface.lockCanvas(null);
                    canvas.drawBitmap(frame, 0, 0, null);
                    surface.unlockCanvasAndPost(canvas);
                }
                main.postDelayed(this, FRAME_MS);
            }
        });
        return display;
    }

    /** The frame last posted into the surface, or null. */
    static Bitmap frameOf(Surface surface) {
        return FRAMES.get(surface);
    }

    /** What the screen shows: SCREEN_COLOR, and over it (native graphics only) the windows that are shown. */
    private static void paintScreen(Bitmap frame) {
        frame.eraseColor(SCREEN_COLOR);
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            return;
        }
        Canvas canvas = new Canvas(frame);
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.isShown()) {
                int[] at = new int[2];
                window.getLocationOnScreen(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                window.draw(canvas);
                canvas.restore();
            }
        }
    }

    @ForType(MediaProjection.class)
    interface MediaProjectionReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(VirtualDisplayConfig.Builder builder, VirtualDisplay.Callback callback,
                                            Handler handler);
    }
}
