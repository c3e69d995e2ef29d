package incredible.apps.screen.recorder.overlay;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import incredible.apps.screen.recorder.adapter.RecordListAdapter;
import incredible.apps.screen.recorder.util.Pref;
import incredible.apps.screen.recorder.util.ScreenUtil;

/**
 * On-screen recording timer showing the elapsed recording time, e.g. "00:05". Paused time is not
 * counted. Shown only when the timer setting is on.
 */
public class CountDownView extends BaseMovableView {

    /**
     * At most one timer exists at a time; create removes any previous one first.
     */
    private static CountDownView view;

    /**
     * Shows a fresh timer starting at 00:00, or nothing when the timer setting is off.
     */
    public static CountDownView create(Context context) {
        hideView();
        if (Pref.getInstance().getCanShowTimer()) {
            view = new CountDownView(context);
        }
        // Null when the timer setting is off, so callers must check the result.
        return view;
    }

    public static CountDownView getInstance() {
        return view;
    }

    public static void hideView() {
        if (view != null) {
            view.pause();
            view.hide();
        }
        view = null;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView textView;
    /** Time counted before the last pause. */
    private long counted = 0;
    /** When counting last (re)started, or -1 while paused. */
    private long startedAt = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // E.g. counted = 5000 with 2300 ms since the last resume gives elapsed = 7300.
            long elapsed = counted + (startedAt >= 0 ? SystemClock.elapsedRealtime() - startedAt : 0);
            textView.setText(RecordListAdapter.stringForTime(elapsed));
            if (startedAt >= 0) {
                // The next tick lands on the next whole second of recording time.
                handler.postDelayed(this, 1000 - elapsed % 1000);
            }
        }
    };

    private CountDownView(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(0x88000000);
        int padding = ScreenUtil.dpToPx(context, 6);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        setWindowSize(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setWindowPosition(ScreenUtil.dpToPx(context, 8), ScreenUtil.dpToPx(context, 40));
        initView();
        resume();
    }

    public void pause() {
        if (startedAt >= 0) {
            // elapsedRealtime keeps counting through device sleep and does not change when the
            // wall clock is set.
            counted += SystemClock.elapsedRealtime() - startedAt;
            startedAt = -1;
        }
        handler.removeCallbacks(tick);
        // A single tick while paused draws the frozen time and posts no further ticks.
        tick.run();
    }

    public void resume() {
        // A resume while already running keeps the original start, so no time is lost.
        if (startedAt < 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
        handler.removeCallbacks(tick);
        tick.run();
    }

    @Override
    View getView() {
        return textView;
    }
}
