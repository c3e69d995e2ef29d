// Stand-in for RenderScript's blur intrinsic (ScriptIntrinsicBlur), whose kernel is native: under Robolectric
// forEach(out) leaves the output untouched. Here forEach blurs the input allocation's pixels into the output's with a
// Gaussian (sigma 0.4 * radius + 0.6, 2 * ceil(radius) + 1 taps, edges clamped) on each ARGB channel. Both allocations
// are bitmap-backed, as Allocation.createFromBitmap makes them for ARGB_8888 bitmaps (see StandInAllocation).
// create and setInput stay the platform's own; setRadius runs the platform's (its range check) and notes the radius.
package incredible.apps.screen.recorder.stubs;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(ScriptIntrinsicBlur.class)
public class StandInBlurScript {
    @RealObject
    private ScriptIntrinsicBlur realObject;
    private float radius;

    @Implementation
    protected void setRadius(float radius) {
        reflector(BlurReflector.class, realObject).setRadius(radius);
        this.radius = radius;
    }

    @Implementation
    protected void forEach(Allocation out) {
        int[] pixels = StandInAllocation.pixels(ReflectionHelpers.getField(realObject, "mInput"));
        int width = out.getType().getX();
        int height = out.getType().getY();
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            sum += kernel[i + r] = (float) Math.exp(-i * i / (2 * sigma * sigma));
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        StandInAllocation.setPixels(out, pass(pass(pixels, width, height, kernel, 1, width), height, width, kernel, width, 1));
    }

    /** One direction of the blur: lines of {@code length} pixels {@code step} apart, {@code lines} of them. */
    private static int[] pass(int[] in, int length, int lines, float[] kernel, int step, int lineStep) {
        int r = kernel.length / 2;
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            for (int at = 0; at < length; at++) {
                float[] channels = new float[4];
                for (int i = -r; i <= r; i++) {
                    int pixel = in[line * lineStep + Math.min(length - 1, Math.max(0, at + i)) * step];
                    for (int c = 0; c < 4; c++) {
                        channels[c] += kernel[i + r] * (pixel >>> (8 * c) & 0xFF);
                    }
                }
                int pixel = 0;
                for (int c = 0; c < 4; c++) {
                    pixel |= Math.min(255, Math.round(channels[c])) << (8 * c);
                }
                out[line * lineStep + at * step] = pixel;
            }
        }
        return out;
    }

    @ForType(ScriptIntrinsicBlur.class)
    interface BlurReflector {
        @Direct
        void setRadius(float radius);
    }
}
