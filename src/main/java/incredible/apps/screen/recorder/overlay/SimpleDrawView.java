/*
 * Records finger strokes as Paths and redraws all of them on every invalidate. ACTION_DOWN starts
 * a new path at the touch point, and each move or final up adds a straight segment to the newest
 * path. onDraw strokes every path with one 4 dp, round-capped paint. createLayoutParams gives
 * full-screen, non-focusable window params without FLAG_NOT_TOUCHABLE, so the overlay takes
 * touches away from what lies beneath.
 */
package incredible.apps.screen.recorder.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import incredible.apps.screen.recorder.util.Pref;
import incredible.apps.screen.recorder.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen overlay where the user draws free-hand strokes with the finger, in the brush colour
 * from the settings. Each stroke is one path, kept until the view is removed.
 */
@SuppressLint("ViewConstructor")
public class SimpleDrawView extends View {

    public static SimpleDrawView create(Context context) {
        return new SimpleDrawView(context);
    }

    public static WindowManager.LayoutParams createLayoutParams(Context context) {
        return new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                ScreenUtil.getAlertType(),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
    }

    /**
     * Grows by one path per touch-down and is never cleared here, so the drawing lasts as long as
     * this view.
     */
    private final List<Path> paths = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private SimpleDrawView(Context context) {
        super(context);
        // The colour is read once at construction, so a changed setting applies only to a newly
        // created view.
        paint.setColor(Pref.getInstance().getBrushColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ScreenUtil.dpToPx(context, 4));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Path path = new Path();
                path.moveTo(event.getX(), event.getY());
                paths.add(path);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Guards against a move or up arriving before any down, which would otherwise ask
                // for index -1.
                if (!paths.isEmpty()) {
                    paths.get(paths.size() - 1).lineTo(event.getX(), event.getY());
                }
                break;
        }
        // Each event triggers onDraw, which repaints every stored path; returning true claims the
        // whole gesture, so its later events reach this view.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Path path : paths) {
            canvas.drawPath(path, paint);
        }
    }
}
