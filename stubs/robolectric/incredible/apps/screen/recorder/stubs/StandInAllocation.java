// Stand-in for the pixel copy of RenderScript's bitmap-backed allocations: Allocation.createFromBitmap (the platform's
// own) keeps an ARGB_8888 bitmap as the allocation's memory, and a script writes into it (see StandInBlurScript).
// copyTo(bitmap) copies those pixels into the given bitmap, which under Robolectric the native copy never does.
package incredible.apps.screen.recorder.stubs;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Allocation.class)
public class StandInAllocation {
    @RealObject
    private Allocation realObject;

    @Implementation
    protected void copyTo(Bitmap b) {
        if (b != bitmap(realObject)) {
            // Size and format go unchecked here; the platform throws when the bitmap does not
            // match.
            b.setPixels(pixels(realObject), 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        }
    }

    static int[] pixels(Allocation allocation) {
        Bitmap b = bitmap(allocation);
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return pixels;
    }

    static void setPixels(Allocation allocation, int[] pixels) {
        Bitmap b = bitmap(allocation);
        b.setPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
    }

    private static Bitmap bitmap(Allocation allocation) {
        Bitmap b = ReflectionHelpers.getField(allocation, "mBitmap");
        if (b == null) {
            throw new UnsupportedOperationException("the stand-in keeps pixels of bitmap-backed (ARGB_8888) allocations only");
        }
        return b;
    }
}
