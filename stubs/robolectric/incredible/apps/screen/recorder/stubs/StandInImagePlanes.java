// Stand-in for the graphics buffers behind ImageReader images, in both graphics modes. Robolectric's legacy-graphics
// images have no planes (getPlanes() fails), and under native graphics what is drawn with lockCanvas into a reader's
// surface never reaches its buffer (the host graphics library's Surface.lock() is a no-op), so its images read
// black. An RGBA_8888 image of a reader that StandInMediaProjection feeds gets its one plane here: 4 bytes a pixel
// in the order ARGB_8888 bitmaps keep them in memory (R, G, B, A on a device, so copyPixelsFromBuffer reads the
// picture back as there), rows padded to 16 pixels as gralloc does, holding the frame last posted into the reader's
// surface (the screen colour, with the shown windows drawn over it under native graphics). Under native graphics
// other readers (as Robolectric's hardware-rendered screenshots use) keep their native planes; sizes and formats
// stay Robolectric's own answers in either mode.
package incredible.apps.screen.recorder.stubs;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowNativeImageReaderSurfaceImage;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false,
        shadowPicker = StandInImagePlanes.Picker.class)
public class StandInImagePlanes extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Object image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) {
        return planes(image, frameOf(image));
    }

    private static Bitmap frameOf(Object image) {
        ImageReader reader = ReflectionHelpers.getField(image, "this$0");
        return StandInMediaProjection.frameOf(reader.getSurface());
    }

    static Object planes(Object image, Bitmap frame) {
        ImageReader reader = ReflectionHelpers.getField(image, "this$0");
        // Other formats, such as YUV_420_888, which a device's reader gives planes for, throw here
        // instead.
        if (reader.getImageFormat() != PixelFormat.RGBA_8888 && reader.getImageFormat() != PixelFormat.RGBX_8888) {
            throw new UnsupportedOperationException("stand-in planes exist for RGBA_8888/RGBX_8888 only");
        }
        if (frame == null) {
            throw new IllegalStateException("no frame was posted into this reader's surface");
        }
        int width = reader.getWidth();
        int height = reader.getHeight();
        ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
        frame.copyPixelsToBuffer(pixels);
        // For example, width 100 pads to 112 pixels, so rowStride is 448 bytes; a device's stride
        // is whatever its gralloc picks.
        int rowStride = (width + 15) / 16 * 16 * 4;
        ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * height);
        for (int y = 0; y < height; y++) {
            buffer.position(y * rowStride);
            buffer.put(pixels.array(), y * width * 4, width * 4);
        }
        buffer.rewind();
        Class<?> planeClass = ReflectionHelpers.loadClass(image.getClass().getClassLoader(),
                "android.media.ImageReader$SurfaceImage$SurfacePlane");
        Object planes = Array.newInstance(planeClass, 1);
        Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass, ClassParameter.from(image.getClass(), image),
                ClassParameter.from(int.class, rowStride), ClassParameter.from(int.class, 4),
                ClassParameter.from(ByteBuffer.class, buffer)));
        return planes;
    }

    /** Under native graphics: Robolectric's native image, with the plane above when the projection fed its reader. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false,
            shadowPicker = StandInImagePlanes.Picker.class, callNativeMethodsByDefault = true)
    public static class Native extends ShadowNativeImageReaderSurfaceImage {
        @RealObject
        private Object image;

        @Implementation
        @Override
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) {
            Bitmap frame = frameOf(image);
            return frame != null ? planes(image, frame) : reflector(NativePlanes.class, image)
                    .nativeCreatePlanes(numPlanes, hardwareBufferFormat, usage);
        }
    }

    @ForType(className = "android.media.ImageReader$SurfaceImage")
    interface NativePlanes {
        @Direct(format = Direct.DirectFormat.NATIVE)
        Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage);
    }

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(StandInImagePlanes.class, Native.class);
        }
    }
}
