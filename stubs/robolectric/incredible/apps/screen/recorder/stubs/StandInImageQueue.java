// Stand-in for the buffer queue behind an ImageReader under native graphics (legacy graphics keep Robolectric's
// ShadowImageReader, which counts its buffers itself). Robolectric's native reader sits on the host graphics
// library's queue, which holds one buffer and hands it out on every acquire, queued frame or not:
// acquireLatestImage, which acquires until nothing is left, never returns. Here, as on a device, a frame queued into
// the reader's surface (announced through postEventFromNative, as Robolectric does for unlockCanvasAndPost) is
// acquired once, a newer frame replaces one not yet acquired (one buffer), and an acquire with no new frame finds no
// buffer. A reader whose surface never announces its frames (as in Robolectric's hardware-rendered screenshots)
// keeps Robolectric's answers. The images' pixels come from StandInImagePlanes.
package incredible.apps.screen.recorder.stubs;

import android.media.ImageReader;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;
import org.robolectric.util.reflector.WithType;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(value = ImageReader.class, isInAndroidSdk = false, shadowPicker = StandInImageQueue.Picker.class,
        callNativeMethodsByDefault = true)
public class StandInImageQueue extends ShadowNativeImageReader {
    private static final int ACQUIRE_NO_BUFS = 1;

    @RealObject
    private ImageReader reader;
    private volatile boolean announces;
    private final AtomicBoolean queued = new AtomicBoolean();

    /** A frame was queued into the reader's surface. */
    @Implementation
    protected static void postEventFromNative(Object selfRef) {
        Object reader = ((WeakReference<?>) selfRef).get();
        if (reader != null) {
            StandInImageQueue queue = Shadow.extract(reader);
            queue.announces = true;
            queue.queued.set(true);
        }
        reflector(QueueReflector.class).postEventFromNative(selfRef);
    }

    @Implementation
    protected int acquireNextSurfaceImage(@ClassName("android.media.ImageReader$SurfaceImage") Object image) {
        // At most one queued frame is held, whatever maxImages the reader was made with; a
        // device's queue holds up to that many.
        if (announces && !queued.getAndSet(false)) {
            return ACQUIRE_NO_BUFS;
        }
        return reflector(QueueReflector.class, reader).acquireNextSurfaceImage(image);
    }

    @ForType(ImageReader.class)
    interface QueueReflector {
        @Static
        @Direct
        void postEventFromNative(Object selfRef);

        @Direct
        int acquireNextSurfaceImage(@WithType("android.media.ImageReader$SurfaceImage") Object image);
    }

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowImageReader.class, StandInImageQueue.class);
        }
    }
}
