/*
 * Keeps at most one pause indicator on screen. create removes any previous one, then adds a 48 dp
 * red circle 16 dp from the left and 120 dp from the top. A tap that doesn't drag calls the
 * listener's onResume. hideView removes the window and clears the static reference.
 */
package incredible.apps.screen.recorder.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import incredible.apps.screen.recorder.R;
import incredible.apps.screen.recorder.service.interfaces.MainOverlayListener;
import incredible.apps.screen.recorder.util.ScreenUtil;

/**
 * Red dot with a pause mark shown while the recording is paused. It can be dragged, and tapping it
 * resumes the recording through the listener.
 */
public class PausedView extends BaseMovableView {

    /**
     * The single live instance, shared by create and hideView.
     */
    private static PausedView view;

    public static PausedView create(Context context, MainOverlayListener listener) {
        hideView();
        view = new PausedView(context, listener);
        return view;
    }

    public static void hideView() {
        if (view != null) {
            view.hide();
        }
        view = null;
    }

    private final ImageView dotView;

    private PausedView(Context context, final MainOverlayListener listener) {
        super(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        dotView = new ImageView(context);
        dotView.setBackground(dot);
        dotView.setImageResource(R.drawable.ic_pause_white_24dp);
        dotView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int size = ScreenUtil.dpToPx(context, 48);
        setWindowSize(size, size);
        setWindowPosition(ScreenUtil.dpToPx(context, 16), ScreenUtil.dpToPx(context, 120));
        initView();
        // Touch is enabled after initView, so the base class applies the changed flags to the
        // already-added window right away.
        setTouchEnable(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResume();
            }
        });
    }

    @Override
    View getView() {
        return dotView;
    }
}
