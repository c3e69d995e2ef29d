/*
 * Lets the user pick a time range of a video with two seek bars and writes that range as a new
 * MP4. Both bars share one listener that keeps start at or below end and seeks the preview;
 * setMaxDuration, called by the caller or on prepare, opens the range to the full length.
 * onSaveRequested captures the range on the calling thread and hands the cut to
 * BackgroundExecutor, where trim snaps the start to a key frame, clips every track to sample
 * indices and writes the file. onCancel, running on another thread, uses the volatile mCancelled,
 * mOutputStream and mOutputFile to stop the write and drop the result.
 */
package incredible.apps.screen.recorder.vtrim;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import incredible.apps.screen.recorder.R;
import incredible.apps.screen.recorder.adapter.RecordListAdapter;
import incredible.apps.screen.recorder.util.Logger;

/**
 * Video preview with two seek bars choosing the start and end of the part to keep; saving cuts
 * that range into a new MP4 in the destination folder with mp4parser.
 */
public class HgLVideoTrimmer extends LinearLayout {

    /**
     * onTrimStarted, getResult and onError from a failed cut are called from the background task's
     * thread; the range error and cancelAction come on the thread that called onSaveRequested or
     * onCancel.
     */
    public interface OnTrimVideoListener {
        /**
         * expectedSize is the source size scaled by the kept fraction of the duration.
         */
        void onTrimStarted(long size, long expectedSize, String outputFile);

        void onError(String message);

        void getResult(Uri uri, long timeMillis);

        void cancelAction();
    }

    private final VideoView mVideoView;
    private final SeekBar mStartBar;
    private final SeekBar mEndBar;
    private final TextView mStartText;
    private final TextView mEndText;
    private final TextView mInfoText;
    private OnTrimVideoListener mListener;
    private Uri mSrc;
    private String mDestinationPath;
    /**
     * Length in ms and the max of both bars; stays 0 until set, which onPrepared uses to fill it
     * from the player.
     */
    private int mDuration;
    /**
     * These three are written by the trim thread and read by onCancel on another thread, hence
     * volatile; mOutputStream is set only once trim opens the output file.
     */
    private volatile boolean mCancelled;
    private volatile FileOutputStream mOutputStream;
    private volatile File mOutputFile;

    public HgLVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mVideoView = new VideoView(context);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A duration set earlier by the caller takes priority over the player's, and a
                // later prepare does not reset the chosen range.
                if (mDuration <= 0) {
                    setMaxDuration(mp.getDuration());
                }
                // Shows the frame at the chosen start instead of position 0 once the video is
                // ready.
                mVideoView.seekTo(mStartBar.getProgress());
            }
        });
        mVideoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap plays the preview from the chosen start, or pauses it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mVideoView.isPlaying()) {
                        mVideoView.pause();
                    } else {
                        // Outside start..end the preview restarts at the start, e.g. start 2000,
                        // end 5000 and position 5000 seek to 2000; inside the range it resumes
                        // where it paused.
                        if (mVideoView.getCurrentPosition() < mStartBar.getProgress()
                                || mVideoView.getCurrentPosition() >= mEndBar.getProgress()) {
                            mVideoView.seekTo(mStartBar.getProgress());
                        }
                        mVideoView.start();
                    }
                }
                // Returning true consumes the touch, so the tap is handled only here.
                return true;
            }
        });
        addView(mVideoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        mStartText = new TextView(context);
        addView(mStartText);
        mStartBar = new SeekBar(context);
        addView(mStartBar);
        mEndText = new TextView(context);
        addView(mEndText);
        mEndBar = new SeekBar(context);
        addView(mEndBar);
        mInfoText = new TextView(context);
        mInfoText.setVisibility(GONE);
        addView(mInfoText);

        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps end >= start by pushing the other bar along.
                if (seekBar == mStartBar && mEndBar.getProgress() < progress) {
                    // This setProgress re-enters the listener with fromUser false, so the pushed
                    // bar refreshes the texts but does not seek; e.g. dragging start to 7000 with
                    // end at 5000 moves end to 7000.
                    mEndBar.setProgress(progress);
                } else if (seekBar == mEndBar && mStartBar.getProgress() > progress) {
                    mStartBar.setProgress(progress);
                }
                if (fromUser) {
                    mVideoView.seekTo(progress);
                }
                updateTexts();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The preview is paused while a bar is dragged, so each seek shows the chosen
                // frame still.
                mVideoView.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        mStartBar.setOnSeekBarChangeListener(rangeListener);
        mEndBar.setOnSeekBarChangeListener(rangeListener);
        updateTexts();
    }

    private void updateTexts() {
        mStartText.setText(getContext().getString(R.string.trim_start, RecordListAdapter.stringForTime(mStartBar.getProgress())));
        mEndText.setText(getContext().getString(R.string.trim_end, RecordListAdapter.stringForTime(mEndBar.getProgress())));
        // The uri's path is read as a file; a path that names no file gives length 0.
        long size = mSrc == null ? 0 : new File(mSrc.getPath()).length();
        mInfoText.setText(getContext().getString(R.string.trim_info, RecordListAdapter.stringForTime(mDuration),
                humanReadableByteCount(size, false)));
    }

    /** Sets the video length in ms; the range starts as the whole video. */
    public void setMaxDuration(int maxDuration) {
        mDuration = maxDuration;
        // Max is set before progress, because a progress beyond the old max would be clamped.
        mStartBar.setMax(maxDuration);
        mEndBar.setMax(maxDuration);
        mStartBar.setProgress(0);
        mEndBar.setProgress(maxDuration);
        updateTexts();
    }

    public void setDestinationPath(String path) {
        mDestinationPath = path;
    }

    public void setVideoURI(Uri uri) {
        mSrc = uri;
        mVideoView.setVideoURI(uri);
        updateTexts();
    }

    public void setVideoInformationVisibility(boolean visible) {
        mInfoText.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        mListener = listener;
    }

    /** Cuts the chosen range into a new file in the background and reports to the listener. */
    public void onSaveRequested() {
        final long start = mStartBar.getProgress();
        final long end = mEndBar.getProgress();
        // An empty range is refused as well as a missing source, e.g. both bars at 3000.
        if (mSrc == null || end <= start) {
            if (mListener != null) {
                mListener.onError(getContext().getString(R.string.trim_error_range));
            }
            return;
        }
        mVideoView.pause();
        final File src = new File(mSrc.getPath());
        // Without a destination the trimmed file goes next to the source.
        final File folder = new File(mDestinationPath == null ? src.getParent() : mDestinationPath);
        // A folder that cannot be created shows up later as an exception from the output stream,
        // which is reported through onError.
        folder.mkdirs();
        // The name comes from the local time to the second in a fixed pattern formatted with the
        // US locale.
        final File out = new File(folder, "Trimmed_"
                + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ".mp4");
        // Range and duration are copied into finals here, so the background task does not read the
        // bars or fields off the calling thread.
        final long duration = mDuration;
        // Reset before the task starts, so a cancel from an earlier save does not drop this one.
        mCancelled = false;
        mOutputFile = out;
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                long begin = System.currentTimeMillis();
                long size = src.length();
                if (mListener != null) {
                    // e.g. a 100 MB source of 60000 ms cut to 15000 ms reports 25 MB; without a
                    // duration the full size is reported.
                    mListener.onTrimStarted(size, duration > 0 ? size * (end - start) / duration : size, out.getPath());
                }
                try {
                    // Milliseconds become seconds, the unit of trim's sample times, which are each
                    // sample duration divided by the track timescale.
                    trim(src, out, start / 1000.0, end / 1000.0);
                    // A cancel that closes the stream mid-write ends in the catch below; one that
                    // arrives after the write finished is caught by this check.
                    if (mCancelled) {
                        out.delete();
                    } else if (mListener != null) {
                        mListener.getResult(Uri.fromFile(out), System.currentTimeMillis() - begin);
                    }
                } catch (Exception e) {
                    Logger.e("Trim failed: " + e);
                    out.delete();
                    // Errors after a cancel stay silent, since the listener already got
                    // cancelAction.
                    if (!mCancelled && mListener != null) {
                        mListener.onError(e.getMessage());
                    }
                } finally {
                    // Cleared so a later onCancel finds no stream or file of this run to close or
                    // delete.
                    mOutputStream = null;
                    mOutputFile = null;
                }
            }
        });
    }

    private void trim(File src, File out, double startTime, double endTime) throws Exception {
        Movie movie = MovieCreator.build(src.getPath());
        // The start is moved back to the closest sync sample of the video track, so the cut
        // begins on a key frame.
        for (Track track : movie.getTracks()) {
            // Only the first track that has sync samples decides the snapped start, which the loop
            // below then applies to every track.
            long[] sync = track.getSyncSamples();
            if (sync != null && sync.length > 0) {
                long[] durations = track.getSampleDurations();
                double scale = track.getTrackMetaData().getTimescale();
                double time = 0;
                double syncTime = 0;
                // Walks samples while their start time is at or before startTime, remembering the
                // start of the latest sync sample; sync sample numbers are 1-based, hence i + 1,
                // and binarySearch relies on the table being sorted. Example: 1 s samples, sync
                // samples 1 and 4, start 4.5 s: sample 4 begins at 3.0 s, so the start becomes
                // 3.0.
                for (int i = 0; i < durations.length && time <= startTime; i++) {
                    if (Arrays.binarySearch(sync, i + 1) >= 0) {
                        syncTime = time;
                    }
                    time += durations[i] / scale;
                }
                startTime = syncTime;
                break;
            }
        }
        Movie result = new Movie();
        // Each track is clipped by its own sample indices for the shared times: startSample is the
        // last sample beginning at or before startTime, endSample is one past the last sample
        // beginning before endTime. Example: 1 s samples, start 3.0, end 6.5 give startSample 3
        // and endSample 7.
        for (Track track : movie.getTracks()) {
            long[] durations = track.getSampleDurations();
            double scale = track.getTrackMetaData().getTimescale();
            double time = 0;
            long startSample = 0;
            long endSample = 0;
            for (int i = 0; i < durations.length; i++) {
                if (time <= startTime) {
                    startSample = i;
                }
                if (time < endTime) {
                    endSample = i + 1;
                }
                time += durations[i] / scale;
            }
            result.addTrack(new ClippedTrack(track, startSample, endSample));
        }
        Container container = new DefaultMp4Builder().build(result);
        FileOutputStream stream = new FileOutputStream(out);
        // Published before writing so onCancel can close it mid-write; closing a FileOutputStream
        // also closes the channel being written.
        mOutputStream = stream;
        try {
            container.writeContainer(stream.getChannel());
        } finally {
            // Closed in finally so a failed write still releases the file before the caller
            // deletes it.
            stream.close();
        }
    }

    /** Stops a running trim by closing its output, removes the partial file and tells the listener. */
    public void onCancel() {
        // Set first, so the trim thread, failing on the closed stream, deletes its file without
        // reporting an error.
        mCancelled = true;
        FileOutputStream stream = mOutputStream;
        File out = mOutputFile;
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                Logger.e("Trim cancel: " + e);
            }
        }
        // When cancel comes before trim opens the file, there is nothing yet to delete and delete
        // returns false.
        if (out != null) {
            out.delete();
        }
        if (mListener != null) {
            mListener.cancelAction();
        }
    }

    public void destroy() {
        mVideoView.stopPlayback();
    }

    /** Formats a byte count like "1.2 MB"; si selects 1000 instead of 1024 units. */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the largest power of the unit not above bytes, choosing the prefix; e.g. 1536
        // bytes with 1024 gives exp 1, prefix K and 1536 / 1024 = 1.5, so "1.5 KB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        char pre = "KMGTPE".charAt(exp - 1);
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
