package incredible.apps.screen.recorder.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SnippingViewTest {
    private final List<Rect> captured = new ArrayList<>();

    @Test
    public void smallSelectionRule_dropsDragsUnder20pxBothWays() {
        SnippingView view = new SnippingView(RuntimeEnvironment.getApplication());
        view.setListener(new SnippingView.ISnippingListener() {
            @Override
            public void onPictureCaptured(Rect rect) {
                captured.add(rect);
            }
        });

        // 19 x 19: thrown away, and the hint is drawn again instead of the rectangle.
        drag(view, 100, 100, 119, 119, false);
        assertTrue(captured.isEmpty());
        assertTrue(showsHint(view));

        // Long and thin (20 x 5): one side of 20+ is enough, and a new start point is taken.
        drag(view, 10, 10, 30, 15, true);
        assertEquals(1, captured.size());
        // The rectangle is passed on as dragged, from the down point to the up point.
        assertEquals(new Rect(10, 10, 30, 15), captured.get(0));
        assertFalse(showsHint(view));

        // Up and left, or left and down: passed on with its corners in order.
        drag(view, 200, 200, 100, 100, true);
        drag(view, 200, 100, 100, 200, false);
        assertEquals(3, captured.size());
        // Both reversed drags come out as the same rectangle, with left and top the smaller
        // coordinates.
        assertEquals(new Rect(100, 100, 200, 200), captured.get(1));
        assertEquals(new Rect(100, 100, 200, 200), captured.get(2));
    }

    private static void drag(SnippingView view, float x0, float y0, float x1, float y1, boolean midway) {
        // Each drag starts with a fresh down, which sets the start point.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        if (midway) {
            // While dragging the rectangle is drawn, not the hint.
            assertFalse(showsHint(view));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Whether the view draws its hint text (nothing selected) rather than a selection path. */
    private static boolean showsHint(SnippingView view) {
        // A one-element array so the anonymous Canvas can record the call.
        final boolean[] text = new boolean[1];
        view.draw(new Canvas() {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                text[0] = true;
            }

            // Path calls are ignored. Only whether any text is drawn counts.
            @Override
            public void drawPath(Path path, Paint paint) {
            }
        });
        return text[0];
    }
}
