/*
 * Shows a full-screen overlay on which the user drags a finger to draw a rectangle, and passes the
 * finished rectangle to an ISnippingListener. onTouchEvent sends each down, move and up event to
 * its own handler; the handlers share startX, startY and isDown and rebuild mPath. After every
 * event the view is invalidated, and onDraw either draws the hint text (while mPath is empty) or
 * draws the rectangle. createLayoutParams supplies window parameters for adding the view to a
 * WindowManager.
 */
package incredible.apps.screen.recorder.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import incredible.apps.screen.recorder.util.Logger;
import incredible.apps.screen.recorder.util.ScreenUtil;

public class SnippingView extends View {

    public interface ISnippingListener {
        void onPictureCaptured(Rect rect);
    }

    public static SnippingView create(Context context) {
        return new SnippingView(context);
    }

    public static WindowManager.LayoutParams createLayoutParams(Context context) {
        // The window fills the screen and is translucent; FLAG_NOT_FOCUSABLE keeps key input away
        // from it, so it only takes touches.
        return new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                ScreenUtil.getAlertType(),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                PixelFormat.TRANSLUCENT);
    }

    private ISnippingListener listener;
    private Paint mPaint;
    private String text="Select area by making by your finger to Snap";
    private Typeface fontFamily = Typeface.DEFAULT;
    private float fontSize=32;
    private Paint.Align textAlign=Paint.Align.RIGHT;
    private Paint textPaint = new Paint();
    private Paint.Style paintStyle= Paint.Style.STROKE;
    private int paintStrokeColor=Color.WHITE;
    private float paintStrokeWidth=5;
    private int opacity=255;
    private float blur=25;
    private Paint.Cap lineCap=Paint.Cap.ROUND;

    /**
     * Holds either the start point of a gesture or the current drag rectangle, and is redrawn in
     * place of the hint text once it is non-empty.
     */
    private Path mPath=new Path();

    private boolean isDown=false;
    /**
     * A start of (0,0) doubles as "no drag started"; onActionDown only begins a new path when both
     * are zero.
     */
    private float startX=0;
    private float startY=0;

    public SnippingView(Context context) {
        super(context);
        init();
    }

    public SnippingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        // The text paint is a stroke with width 0, so the hint is drawn as a hairline outline with
        // a dark drop shadow.
        setFocusable(true);
        setFocusableInTouchMode(true);
        mPaint=createPaint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(this.paintStyle);
        textPaint.setStrokeCap(this.lineCap);
        textPaint.setStrokeJoin(Paint.Join.MITER);
        textPaint.setColor(Color.WHITE);
        textPaint.setShadowLayer(12, 2,2,0x77000000);
        textPaint.setTypeface(fontFamily);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(textAlign);
        textPaint.setStrokeWidth(0);
    }

    public void setListener(ISnippingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(mPath.isEmpty()){
            drawText(canvas);
        }
        else {
            canvas.drawPath(mPath, mPaint);
        }
    }

    public void reset(){
        mPath.reset();
    }

    private void drawText(Canvas canvas){
        float textWith=textPaint.measureText(text);
        // With a right-aligned paint, x is the right edge of the text: for a canvas 1080 wide and
        // text 600 wide, xPos is |540 - 300| = 240, then 840 after the shift, so the text spans
        // 240 to 840.
        float xPos = Math.abs((canvas.getWidth() / 2.0f) - (textWith / 2.0f));
        Logger.e("XPos:"+textWith,String.valueOf(xPos)+ " x" +canvas.getWidth());
        // Text is right-aligned, so shift by its width to center it
        xPos+=textPaint.measureText(text);
        canvas.drawText(text, xPos, 200, textPaint);
    }

    private Path createPath(MotionEvent event) {
        Path newPath=new Path();
        startX = event.getX();
        startY = event.getY();
        newPath.moveTo(startX, startY);
        return newPath;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any other action, such as a cancel, reaches none of the handlers, so isDown and the
        // start point keep their values.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onActionDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onActionMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onActionUp(event);
                break;
        }
        invalidate();
        // Returning true claims the gesture, so the move and up events that follow reach this
        // view.
        return true;
    }

    private void onActionMove(MotionEvent event) {
        float moveX = event.getX();
        float moveY = event.getY();
        if(!isDown){
            return;
        }
        // The rectangle is rebuilt from the fixed start point to the current finger position on
        // each move, rather than added to the old one.
        mPath.reset();
        mPath.addRect(startX,startY,moveX,moveY, Path.Direction.CCW);
    }

    private void onActionUp(MotionEvent event) {
        if(isDown) {
            float upX = event.getX();
            float upY = event.getY();
            // The rectangle is sorted, so a drag up or to the left gives the same rectangle as
            // one down and to the right.
            Rect rect = new Rect((int) startX, (int) startY, (int) upX, (int) upY);
            rect.sort();
            startX = 0;
            startY = 0;
            isDown=false;
            // Both sides must be under 20 for the drag to be dropped, so a 15 by 100 drag is still
            // reported; a captured rectangle stays in mPath and stays drawn until reset() is
            // called.
            if (rect.width() < 20 && rect.height() < 20) {
                reset();
            } else {
                if (listener != null) {
                    listener.onPictureCaptured(rect);
                }
            }
        }
    }

    private Paint createPaint() {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(this.paintStyle);
        paint.setStrokeWidth(this.paintStrokeWidth);
        paint.setStrokeCap(this.lineCap);
        paint.setStrokeJoin(Paint.Join.MITER);
        // setAlpha has to come after setColor, because setColor(BLACK) also sets alpha to 255; the
        // shadow with no offset draws a glow of paintStrokeColor around the black line.
        paint.setColor(Color.BLACK);
        paint.setShadowLayer(this.blur, 0.0f, 0.0f, this.paintStrokeColor);
        paint.setAlpha(this.opacity);

        return paint;
    }

    private void updateHistory(Path path) {
        // Replaces any earlier path instead of adding to it.
        mPath.reset();
        mPath.addPath(path);
    }

    private void onActionDown(MotionEvent event) {
        // If the previous gesture ended without an ACTION_UP, the start point is still set, so
        // this down keeps the old start rather than starting a new path.
        if(startX==0 && startY==0) {
            Path newPath = createPath(event);
            updateHistory(newPath);
        }
        isDown=true;
    }
}
