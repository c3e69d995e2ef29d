// Stand-in for the graphics buffers behind ImageReader images: Robolectric's legacy-graphics ImageReader hands out
// images without planes (getPlanes() fails). This gives an RGBA_8888 image its one plane: 4 bytes a pixel, rows
// padded to 16 pixels as gralloc does, filled with what StandInMediaProjection showed (the screen colour). Under
// native graphics Robolectric's own image shadow stays in use.
package incredible.apps.screen.recorder.stubs;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowNativeImageReaderSurfaceImage;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false,
        shadowPicker = StandInImagePlanes.Picker.class)
public class StandInImagePlanes extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Object image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
        ImageReader reader = ReflectionHelpers.getField(image, "this$0");
        if (reader.getImageFormat() != PixelFormat.RGBA_8888 && reader.getImageFormat() != PixelFormat.RGBX_8888) {
            throw new UnsupportedOperationException("stand-in planes exist for RGBA_8888/RGBX_8888 only");
        }
        int width = reader.getWidth();
        int height = reader.getHeight();
        int rowStride = (width + 15) / 16 * 16 * 4;
        ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * height);
        int c = StandInMediaProjection.SCREEN_COLOR;
        for (int y = 0; y < height; y++) {
            buffer.position(y * rowStride);
            for (int x = 0; x < width; x++) {
                buffer.put((byte) Color.red(c)).put((byte) Color.green(c)).put((byte) Color.blue(c)).put((byte) Color.alpha(c));
            }
        }
        buffer.rewind();
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Constructor<?> plane = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        plane.setAccessible(true);
        Object planes = Array.newInstance(planeClass, 1);
        Array.set(planes, 0, plane.newInstance(image, rowStride, 4, buffer));
        return planes;
    }

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(StandInImagePlanes.class, ShadowNativeImageReaderSurfaceImage.class);
        }
    }
}
