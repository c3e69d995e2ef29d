/*
 * Floating control overlay for a screen recorder. It slides in from the end edge and offers start,
 * cancel, screenshot, snipping and drawing buttons, then runs an optional countdown before
 * switching to recording controls. Start runs onStartClicked, then a delayed showCountDown or
 * countdownComplete, a fade, and startRecording, which calls listener.onStart. After that the view
 * shows either a thin smart strip driven by GestureListener taps or stop and pause buttons, chosen
 * by the smart preference. The paused and isDrawing flags are shared by the buttons, the gestures
 * and a broadcast receiver for notification actions and screen-off, which is registered on attach
 * and unregistered by destroy.
 */
package incredible.apps.screen.recorder.service;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import incredible.apps.screen.recorder.R;
import incredible.apps.screen.recorder.service.interfaces.MainOverlayListener;
import incredible.apps.screen.recorder.util.Logger;
import incredible.apps.screen.recorder.util.Pref;
import incredible.apps.screen.recorder.util.ScreenUtil;

import java.util.Locale;

@SuppressLint("ViewConstructor")
final class MainOverlayView extends FrameLayout {
    /**
     * Enter and exit slides last 300 ms. COUNTDOWN_DELAY is both the gap between countdown labels
     * and the length of the final fade, while NON_COUNTDOWN_DELAY is the wait after the reveal
     * when no countdown is shown.
     */
    private static final int DURATION_ENTER_EXIT = 300;
    private static final int COUNTDOWN_DELAY = 1000;
    private static final int NON_COUNTDOWN_DELAY = 500;

    private final MainOverlayListener listener;
    private final boolean canPauseResume;
    private final boolean showCountDown;
    private final GestureDetector mGestureDetector;
    private final View buttonsView;
    private final View drawView;
    private final View ssView;
    private final ImageButton snView;
    private final View cancelView;
    private final View startView;
    private final TextView recordingView;
    private final View stopView;
    private final ImageButton pauseResumeView;
    private final View stopParentView;
    private final View smartView;
    /**
     * Toggled by the draw button and by a long press in smart mode, so both paths agree on whether
     * the next action calls onDrawStart or onDrawEnd.
     */
    private boolean isDrawing = false;
    /**
     * The smart preference is read on every touch. When it is off the event is still consumed by
     * returning true, so touches on the strip do nothing and never reach the detector.
     */
    @SuppressLint("ClickableViewAccessibility")
    private OnTouchListener mSmartTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (Pref.getInstance().getIsSmart()) {
                return mGestureDetector.onTouchEvent(event);
            } else return true;
        }
    };

    static MainOverlayView create(Context context, MainOverlayListener listener,
                                  boolean canPauseResume) {
        return new MainOverlayView(context, listener, canPauseResume);
    }

    private int animationWidth;

    /**
     * Builds the window parameters for adding this view through WindowManager: overlay width from
     * resources, height wrapping the content, and the window type from ScreenUtil.getErrorType().
     * NOT_FOCUSABLE keeps key input with the app underneath, and NOT_TOUCH_MODAL lets touches
     * outside the overlay pass through.
     */
    static WindowManager.LayoutParams createLayoutParams(Context context) {
        int width = context.getResources().getDimensionPixelSize(R.dimen.overlay_width);
        WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(width,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ScreenUtil.getErrorType(),
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT);
        // From Android P onward the flag set is replaced, not extended, so only the touch and
        // focus flags remain and the layout-in-screen, inset-decor and no-limits flags are
        // dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        params.gravity = Gravity.TOP | gravityEndLocaleHack();
        return params;
    }

    /**
     * Returns absolute LEFT for right-to-left locales and RIGHT otherwise, so the overlay sits at
     * the locale's end edge. The constructor flips animationWidth on the same test so the slide
     * direction matches.
     */
    @SuppressLint("RtlHardcoded")
    private static int gravityEndLocaleHack() {
        int direction = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
        if (direction == View.LAYOUT_DIRECTION_RTL) {
            return Gravity.LEFT;
        } else {
            return Gravity.RIGHT;
        }
    }

    private MainOverlayView(Context context, MainOverlayListener listener,
                            boolean canPauseResume) {
        super(context);
        this.listener = listener;
        this.canPauseResume = canPauseResume;
        // Read once. The countdown runs only if the show-countdown preference was true at
        // construction.
        this.showCountDown = Pref.getInstance().getShowCountdown();

        inflate(context, R.layout.overlay_view, this);

        mGestureDetector = new GestureDetector(context, new GestureListener());

        buttonsView = findViewById(R.id.record_overlay_buttons);
        drawView = findViewById(R.id.record_overlay_draw);
        ssView = findViewById(R.id.record_overlay_screenshot);
        snView = (ImageButton) findViewById(R.id.record_overlay_snipping);
        cancelView = findViewById(R.id.record_overlay_cancel);
        startView = findViewById(R.id.record_overlay_start);
        recordingView = (TextView) findViewById(R.id.record_overlay_recording);
        stopView = findViewById(R.id.record_overlay_stop);
        pauseResumeView = (ImageButton) findViewById(R.id.record_overlay_pause_resume);
        stopParentView = findViewById(R.id.record_overlay_stop_buttons);
        smartView = findViewById(R.id.record_overlay_smart);
        // The initial strip height is 25 dp converted to pixels, for example 50 px at density 2.0.
        // onApplyWindowInsets, or onAttachedToWindow on P and later, can replace it.
        smartView.getLayoutParams().height = (int) (25.0f * context.getResources().getDisplayMetrics().density);
        animationWidth = context.getResources().getDimensionPixelSize(R.dimen.overlay_width);

        // In right-to-left locales the offset becomes negative, so setTranslationX moves the view
        // toward the left edge where it is anchored.
        int direction = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
        if(direction == View.LAYOUT_DIRECTION_RTL)
            animationWidth = -animationWidth;

        // The snipping button is made visible and tinted white only when the preference is on;
        // otherwise its visibility is left as inflated.
        if (Pref.getInstance().getUseSnipping()) {
            snView.setVisibility(VISIBLE);
            snView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        startView.setClickable(true);
        startView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartClicked();
            }
        });
        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });
        ssView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are hidden before the listener is told to take the screenshot.
                // INVISIBLE keeps the overlay's layout size, and reset shows them again.
                buttonsView.setVisibility(View.INVISIBLE);
                listener.onScreenShot();
            }
        });
        snView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonsView.setVisibility(View.INVISIBLE);
                listener.onSnipping();
            }
        });

        // The draw button is shown only if the draw preference was on at construction.
        drawView.setVisibility(Pref.getInstance().getDraw() ? View.VISIBLE : View.GONE);
        drawView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDrawing)
                    listener.onDrawEnd();
                else listener.onDrawStart();
                isDrawing = !isDrawing;
            }
        });
    }

    /**
     * Restores the button row hidden by the screenshot and snipping clicks.
     */
    public void reset() {
        buttonsView.setVisibility(View.VISIBLE);
    }

    /**
     * When the system reports a top inset, the overlay and the smart strip take that inset as
     * their height; for example, a 72 px status bar gives both a 72 px height. The listener is
     * told to resize whether or not the height changed, and the insets are consumed so children do
     * not apply them again.
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        if (insets.getSystemWindowInsetTop() > 0) {
            lp.height = insets.getSystemWindowInsetTop();
            smartView.getLayoutParams().height = lp.height;
        }
        listener.onResize();
        return insets.consumeSystemWindowInsets();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // On P and later the overlay and smart strip are sized from the smart dimensions instead,
        // and the listener resizes the window to match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ViewGroup.LayoutParams lp = this.getLayoutParams();
            int height = getContext().getResources().getDimensionPixelSize(R.dimen.overlay_smart_height);
            int width = getContext().getResources().getDimensionPixelSize(R.dimen.overlay_smart_width);
            smartView.getLayoutParams().width = width;
            smartView.getLayoutParams().height = height;
            lp.height = height;
            lp.width = width;
            listener.onResize();
        }

        // Starts offset by animationWidth and slides to its resting position over 300 ms;
        // onCancelClicked reverses this.
        setTranslationX(animationWidth);
        animate()
                .translationX(0)
                .setDuration(DURATION_ENTER_EXIT)
                .setInterpolator(new DecelerateInterpolator());

        // Registration happens on every attach; destroy is the matching unregister.
        register();
    }

    /**
     * listener.onCancel runs only after the slide-out finishes, so the view stays visible for the
     * whole exit animation.
     */
    private void onCancelClicked() {
        animate()
                .translationX(animationWidth)
                .setDuration(DURATION_ENTER_EXIT)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCancel();
                    }
                });
    }

    private BroadcastReceiver mReceiver;

    /**
     * Unregistering throws if the receiver was never registered or was already removed. That
     * exception is swallowed, so destroy can be called in either case.
     */
    public void destroy() {
        try {
            if (mReceiver != null)
                getContext().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            // not registered receiver
        }
    }

    /**
     * Reached from the start button and from the notification start action. The reveal is centred
     * on the start button; for example, a button at x 40 with width 48 gives cx 64. The radius
     * grows from 0 to half the overlay width, and the buttons are removed only when the reveal
     * ends.
     */
    void onStartClicked() {
        recordingView.setVisibility(VISIBLE);
        int cx = (int) (startView.getX() + startView.getWidth() / 2);
        int cy = (int) (startView.getY() + startView.getHeight() / 2);

        Animator anim = ViewAnimationUtils.createCircularReveal(recordingView, cx, cy, 0,
                getWidth() / 2.f);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                buttonsView.setVisibility(View.GONE);
            }
        });
        anim.start();

        // With the countdown on, the first label appears after this 1000 ms wait plus one more
        // COUNTDOWN_DELAY inside countdown. Without it, the fade begins after 500 ms.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showCountDown) {
                    showCountDown();
                } else {
                    countdownComplete();
                }
            }
        }, showCountDown ? COUNTDOWN_DELAY : NON_COUNTDOWN_DELAY);
    }

    /**
     * Listens for the four notification actions and for screen-off. Any exception during
     * registration is swallowed, so the overlay still works through its own buttons.
     */
    private void register() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("_NOTIFICATION_START");
            intentFilter.addAction("_NOTIFICATION_PAUSE");
            intentFilter.addAction("_NOTIFICATION_RESUME");
            intentFilter.addAction("_NOTIFICATION_STOP");
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action == null) return;
                    // Apart from screen-off, an intent is ignored unless it carries the same token
                    // that RecordService puts on its notification action intents.
                    if (!action.equals(Intent.ACTION_SCREEN_OFF) && !RecordService.ACTION_TOKEN.equals(
                            intent.getStringExtra(RecordService.EXTRA_ACTION_TOKEN))) return;
                    if (action.equals("_NOTIFICATION_START")) {
                        onStartClicked();
                    } else if (action.equals("_NOTIFICATION_PAUSE")) {
                        // Pause and resume are honoured only when pausing is supported and the
                        // action would change the current paused state, so repeated actions are
                        // dropped.
                        if (canPauseResume && !paused) {
                            listener.onPause();
                        }
                    } else if (action.equals("_NOTIFICATION_RESUME")) {
                        if (canPauseResume && paused) {
                            listener.onResume();
                        }
                    } else if (action.equals("_NOTIFICATION_STOP") ||
                            (action.equals(Intent.ACTION_SCREEN_OFF) && Pref.getInstance().getStopOnLock())) {
                        // Stop, or screen-off with the stop-on-lock preference, is ignored while
                        // paused.
                        if (!paused) listener.onStop();
                    }
                }
            };
            getContext().registerReceiver(mReceiver, intentFilter);
        } catch (Exception e) {
            // not registered receiver
        }
    }

    /**
     * Swaps the countdown text for recording controls and then calls listener.onStart once on
     * either path. In smart mode only the strip and its gestures are shown; otherwise the stop row
     * appears, with pause and resume wired only when supported.
     */
    private void startRecording() {
        recordingView.setVisibility(INVISIBLE);
        if (Pref.getInstance().getIsSmart()) {
            smartView.setVisibility(View.VISIBLE);
            smartView.setOnTouchListener(mSmartTouchListener);
            this.listener.onStart();
        } else {
            stopParentView.setVisibility(View.VISIBLE);
            if (canPauseResume) {
                pauseResumeView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click only asks the listener. The button's icon and the paused flag
                        // change only when setPaused is called back.
                        if (paused) {
                            listener.onResume();

                        } else {
                            listener.onPause();
                        }
                    }
                });
            } else {
                pauseResumeView.setVisibility(INVISIBLE);
            }
            stopView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    listener.onStop();
                }
            });
            this.listener.onStart();
        }
    }

    /**
     * Builds labels counting down to 1 and starts showing them from the first; for example, a
     * countdown time of 3 gives 3..., 2..., 1....
     */
    private void showCountDown() {
        int countdown = Pref.getInstance().getCountdownTime();

        String[] counts = new String[countdown];
        for (int i = 0; i < countdown; ++i) {
            counts[i] = (countdown - i) + "...";
        }
        countdown(counts, 0);
    }

    /**
     * Fades the countdown text over 1000 ms and starts recording when the fade ends. With a
     * countdown of 3, startRecording runs about 5000 ms after start: 1000 ms initial wait, three
     * label steps of 1000 ms each, and the 1000 ms fade, during which 1... fades out.
     */
    private void countdownComplete() {
        recordingView.animate()
                .alpha(0f)
                .setDuration(COUNTDOWN_DELAY)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        startRecording();
                    }
                });
    }

    /**
     * Changed only by setPaused. The receiver, the pause button and the gestures read it to choose
     * between pause and resume and to block stop while paused.
     */
    private boolean paused = false;

    public void setPaused(boolean paused) {
        this.paused = paused;
        Logger.e("Paused:" + paused);
        // The stop and pause buttons are updated only outside smart mode, where they are the
        // visible controls; stop is disabled while paused.
        if (!Pref.getInstance().getIsSmart()) {
            stopView.setEnabled(!paused);
            stopView.setBackgroundResource(paused ?
                    R.drawable.cancel_background : R.drawable.record_background);
            pauseResumeView.setImageResource(paused ?
                    R.drawable.ic_play_arrow_white_24dp : R.drawable.ic_pause_white_24dp);
        }
    }

    /**
     * Each call posts one step: after 1000 ms it shows labels[index], then either schedules the
     * next index or, after the last label, begins the fade.
     */
    private void countdown(final String[] labels, final int index) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                recordingView.setText(labels[index]);
                if (index < labels.length - 1) {
                    countdown(labels, index + 1);
                } else {
                    countdownComplete();
                }
            }
        }, COUNTDOWN_DELAY);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true makes the touch listener report the down event as handled, so the strip
         * keeps receiving the rest of the gesture.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public boolean onDoubleTap(MotionEvent event) {
            // A double tap stops recording unless paused, but vibrates either way.
            if (!paused) listener.onStop();
            ScreenUtil.runVibrateDot(getContext());
            Logger.e("onDoubleTap:" + paused);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // A single tap is reported only once a double tap is ruled out, then toggles pause or
            // resume according to the current paused flag.
            if (paused)
                listener.onResume();
            else listener.onPause();
            ScreenUtil.runVibrateDot(getContext());
            Logger.e("onSingleTapConfirmed:" + paused);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            // A long press toggles drawing only when the draw preference is on, sharing isDrawing
            // with the draw button.
            if (Pref.getInstance().getDraw()) {
                if (isDrawing)
                    listener.onDrawEnd();
                else listener.onDrawStart();
                ScreenUtil.runVibrateDot(getContext());
                isDrawing = !isDrawing;
            }
        }
    }

}
