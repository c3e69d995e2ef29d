package incredible.apps.screen.recorder.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import incredible.apps.screen.recorder.util.ScreenUtil;

/**
 * An overlay window holding getView(), placed by size and position from the top-left corner. It
 * ignores touches until setTouchEnable is called, which lets the user drag it around.
 */
public abstract class BaseMovableView {

    protected final Context mContext;
    protected final WindowManager mWindowManager;
    protected final WindowManager.LayoutParams mParams;
    /**
     * True only between initView and hide. updateViewLayout and removeView are called only while
     * it is true, because both need a view that is attached.
     */
    private boolean added = false;

    public BaseMovableView(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // NOT_TOUCHABLE lets touches pass through to the app below until setTouchEnable clears it.
        // NOT_FOCUSABLE leaves key input, such as back, with that app.
        mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                ScreenUtil.getAlertType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // With TOP|LEFT, x and y are offsets from the top-left corner, which setWindowPosition and
        // dragging both rely on.
        mParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

    abstract View getView();

    /**
     * Read when the window is added in initView; later changes apply only after updateViewLayout.
     */
    public void setWindowSize(int width, int height) {
        mParams.width = width;
        mParams.height = height;
    }

    /**
     * A negative value counts from the far edge: x = -100 puts the window 100 px left of the
     * right edge of the screen, y = -100 puts it 100 px above the bottom edge.
     */
    public void setWindowPosition(int x, int y) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bars, matching a window laid out in screen coordinates.
        // On a 1080 px wide screen, x = -100 gives 980.
        mWindowManager.getDefaultDisplay().getRealMetrics(metrics);
        mParams.x = x < 0 ? metrics.widthPixels + x : x;
        mParams.y = y < 0 ? metrics.heightPixels + y : y;
    }

    /**
     * Height of the system navigation bar, or 0 when the system defines none.
     */
    public int getNavigationBarHeight(Context context) {
        // getIdentifier returns 0 when no such resource exists.
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public void initView() {
        mWindowManager.addView(getView(), mParams);
        added = true;
    }

    /**
     * Makes the window touchable and draggable. A touch that does not move beyond the touch slop
     * counts as a tap and goes to the listener, when there is one.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setTouchEnable(final View.OnClickListener listener) {
        mParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        if (added) {
            // Changing the flags of an added window takes effect only through updateViewLayout.
            mWindowManager.updateViewLayout(getView(), mParams);
        }
        final int slop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        getView().setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private int startX, startY;
            private boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw coordinates are screen-based and stay steady while the window moves
                        // under the finger. View-local ones would shift with it.
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = mParams.x;
                        startY = mParams.y;
                        moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        // Once the slop is passed, moved stays true and the window follows the
                        // full offset from the down point, slop included.
                        if (!moved && Math.abs(dx) <= slop && Math.abs(dy) <= slop) {
                            return true;
                        }
                        moved = true;
                        mParams.x = startX + (int) dx;
                        mParams.y = startY + (int) dy;
                        if (added) {
                            mWindowManager.updateViewLayout(getView(), mParams);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!moved && listener != null) {
                            listener.onClick(v);
                        }
                        return true;
                }
                // Other actions, such as CANCEL, are consumed as well; a cancelled touch neither
                // taps nor moves the window.
                return true;
            }
        });
    }

    public void hide() {
        if (added) {
            mWindowManager.removeView(getView());
            added = false;
        }
    }
}
