/*
 * Builds a horizontal playback bar entirely in code and keeps it in step with a player reached
 * only through MediaPlayerControlListener. Builder collects the icons and the full-screen flag,
 * then build() creates the view and adds it at the bottom of the given FrameLayout. Clicks on
 * play/pause and on the full-screen text call the listener first, then refresh this view from the
 * listener's answers; user drags on the seek bar go straight to seekTo. Between onStart() and
 * onPause(), a Handler runnable polls the listener every 500 ms to refresh progress and the
 * play/pause icon.
 */
package incredible.apps.screen.recorder.video;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import incredible.apps.screen.recorder.R;
import incredible.apps.screen.recorder.adapter.RecordListAdapter;

/**
 * Playback bar built in code: play/pause, elapsed time, seek bar, total time and an optional
 * full-screen button. It is attached to the bottom of an anchor FrameLayout.
 */
public class VideoControllerView extends LinearLayout {

    /**
     * Every value the bar shows is read from this listener when needed; the view keeps no copy of
     * duration, position or play state. Positions share the seek bar's unit, and
     * getBufferPercentage is scaled as 0..100 by updateProgress.
     */
    public interface MediaPlayerControlListener {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int position);

        boolean isPlaying();

        boolean isComplete();

        int getBufferPercentage();

        boolean isFullScreen();

        boolean toggleFullScreen();

        /**
         * Told true when showControllerView runs and false when toggleControllerView hides the
         * bar.
         */
        void controllerState(boolean visible);
    }

    public static class Builder {
        private final Activity activity;
        private final MediaPlayerControlListener listener;
        /**
         * Both icon resources stay 0 unless their setters are called before build().
         */
        private int pauseIcon;
        private int playIcon;
        private boolean showFullScreen;

        public Builder(Activity activity, MediaPlayerControlListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        public Builder pauseIcon(int resId) {
            pauseIcon = resId;
            return this;
        }

        public Builder playIcon(int resId) {
            playIcon = resId;
            return this;
        }

        public Builder setShowFullScreen(boolean show) {
            showFullScreen = show;
            return this;
        }

        /**
         * The view is created before it is attached, so its constructor already asks the listener
         * for the play state and progress; the listener must be able to answer at that point.
         */
        public VideoControllerView build(FrameLayout anchor) {
            VideoControllerView view = new VideoControllerView(this);
            anchor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            return view;
        }
    }

    private final MediaPlayerControlListener mListener;
    private final int mPauseIcon;
    private final int mPlayIcon;
    private final ImageButton mPlayPause;
    private final SeekBar mSeekBar;
    private final TextView mCurrentTime;
    private final TextView mEndTime;
    private TextView mFullScreen;
    /**
     * Bound to the looper of the thread that creates the view, so mTick and its UI updates run on
     * that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * True between onStart and onPause; mTick reads it to decide whether to post itself again.
     */
    private boolean mStarted;

    /** Refreshes the progress every 500 ms while started. */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            invalidatePlayPause();
            // Checked after the refresh, so a tick already running when onPause is called updates
            // once more and then stops; onPause also removes any pending post.
            if (mStarted) {
                mHandler.postDelayed(this, 500);
            }
        }
    };

    private VideoControllerView(Builder builder) {
        super(builder.activity);
        mListener = builder.listener;
        mPauseIcon = builder.pauseIcon;
        mPlayIcon = builder.playIcon;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0x99000000);

        mPlayPause = new ImageButton(getContext());
        mPlayPause.setBackgroundColor(Color.TRANSPARENT);
        mPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch follows the listener's state before the click, and onStart/onPause
                // keep the polling loop in step with it, e.g. playing leads to pause() and stops
                // the 500 ms ticks.
                if (mListener.isPlaying()) {
                    mListener.pause();
                    onPause();
                } else {
                    mListener.start();
                    onStart();
                }
                // Reads isPlaying again after start/pause, so the icon shows the listener's new
                // state rather than an assumed one.
                invalidatePlayPause();
            }
        });
        addView(mPlayPause);

        mCurrentTime = createText();
        addView(mCurrentTime);
        mSeekBar = new SeekBar(getContext());
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; setProgress from updateProgress also fires this callback
                // with fromUser false, which would otherwise seek the player to the position it
                // just reported.
                if (fromUser) {
                    mListener.seekTo(progress);
                    mCurrentTime.setText(RecordListAdapter.stringForTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Width 0 with weight 1 lets the seek bar take all the width the buttons and time texts
        // leave.
        addView(mSeekBar, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mEndTime = createText();
        addView(mEndTime);

        if (builder.showFullScreen) {
            mFullScreen = createText();
            mFullScreen.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.toggleFullScreen();
                    toggleFullScreen();
                }
            });
            addView(mFullScreen);
            // Gives the button its first label from isFullScreen; until this call it has no text.
            toggleFullScreen();
        }
        invalidatePlayPause();
        updateProgress();
    }

    private TextView createText() {
        TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        // 8 dp converted to pixels, e.g. 16 px at density 2.0.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        return text;
    }

    private void updateProgress() {
        int duration = mListener.getDuration();
        int position = mListener.getCurrentPosition();
        // Max is set before progress so the new position is not clamped against an older, smaller
        // max.
        mSeekBar.setMax(duration);
        mSeekBar.setProgress(position);
        // The buffered part in the seek bar's units, e.g. duration 60000 at 25 % gives 15000;
        // multiplying before dividing keeps integer division from rounding the percentage down to
        // 0.
        mSeekBar.setSecondaryProgress(duration * mListener.getBufferPercentage() / 100);
        mCurrentTime.setText(RecordListAdapter.stringForTime(position));
        mEndTime.setText(RecordListAdapter.stringForTime(duration));
    }

    public void showControllerView() {
        setVisibility(VISIBLE);
        updateProgress();
        mListener.controllerState(true);
    }

    /**
     * GONE removes the bar from the anchor's layout; showing goes through showControllerView so
     * progress is refreshed before the bar appears.
     */
    public void toggleControllerView() {
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
            mListener.controllerState(false);
        } else {
            showControllerView();
        }
    }

    public void invalidatePlayPause() {
        mPlayPause.setImageResource(mListener.isPlaying() ? mPauseIcon : mPlayIcon);
    }

    /**
     * Removing before posting keeps at most one tick pending, so repeated onStart calls do not
     * speed up the polling.
     */
    public void onStart() {
        mStarted = true;
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
    }

    public void onPause() {
        mStarted = false;
        mHandler.removeCallbacks(mTick);
    }

    /**
     * Refreshes the full-screen button from listener.isFullScreen(). The orientation itself is
     * switched by the listener (the button click calls listener.toggleFullScreen() first), so
     * VideoPlayerActivity.onBackPressed can set portrait and then call this without flipping back.
     */
    public void toggleFullScreen() {
        // Null when the builder did not ask for a full-screen button.
        if (mFullScreen != null) {
            mFullScreen.setText(mListener.isFullScreen() ? R.string.ctrl_exit_full_screen : R.string.ctrl_full_screen);
        }
    }
}
