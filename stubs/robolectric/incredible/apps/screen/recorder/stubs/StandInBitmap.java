// Stand-in for one rule of the platform's Bitmap (legacy graphics only): createBitmap(source, x, y, width, height,
// matrix, filter) over the whole of a MUTABLE source gives a new immutable bitmap on Android, and the source itself
// only when that is immutable. Robolectric's legacy bitmap returns the source in both cases, so code that recycles
// the source afterwards (RecordingSession's full-screen shot) would lose its result.
package incredible.apps.screen.recorder.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowNativeBitmap;

@Implements(value = Bitmap.class, isInAndroidSdk = false, shadowPicker = StandInBitmap.Picker.class)
public class StandInBitmap extends ShadowLegacyBitmap {

    @Implementation
    protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        if (source.isMutable() && x == 0 && y == 0 && width == source.getWidth() && height == source.getHeight()
                && (m == null || m.isIdentity())) {
            return source.copy(source.getConfig(), false);
        }
        return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, m, filter);
    }

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(StandInBitmap.class, ShadowNativeBitmap.class);
        }
    }
}
