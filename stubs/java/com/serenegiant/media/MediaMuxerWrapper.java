// Stand-in for the serenegiant media encoder library (com.serenegiant.media), which no registry
// serves: writes one MP4 file from the attached encoders, with the encoding done by MediaRecorder.
package com.serenegiant.media;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaMuxerWrapper {

    private static final int FRAME_RATE = 30;

    private final String mOutputPath;
    private final MediaRecorder mRecorder = new MediaRecorder();
    private final List<MediaEncoder> mEncoders = new ArrayList<>();

    public MediaMuxerWrapper(String outputPath) throws IOException {
        mOutputPath = outputPath;
    }

    void addEncoder(MediaEncoder encoder) {
        mEncoders.add(encoder);
    }

    /** Configures the recorder for the attached encoders, then lets each encoder finish its preparation. */
    public void prepare() throws IOException {
        MediaScreenEncoder screen = null;
        boolean audio = false;
        for (MediaEncoder encoder : mEncoders) {
            if (encoder instanceof MediaScreenEncoder) {
                screen = (MediaScreenEncoder) encoder;
            } else if (encoder instanceof MediaAudioEncoder) {
                audio = true;
            }
        }
        mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        if (audio) {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (audio) {
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        mRecorder.setVideoSize(screen.mWidth, screen.mHeight);
        mRecorder.setVideoFrameRate(FRAME_RATE);
        mRecorder.setVideoEncodingBitRate(screen.mWidth * screen.mHeight * FRAME_RATE / 4);
        mRecorder.setOutputFile(mOutputPath);
        mRecorder.prepare();
        for (MediaEncoder encoder : mEncoders) {
            encoder.prepare(mRecorder);
            encoder.mListener.onPrepared(encoder);
        }
    }

    public void startRecording() {
        mRecorder.start();
    }

    /** Paused spans are left out of the file. */
    public void pauseRecording() {
        mRecorder.pause();
    }

    public void resumeRecording() {
        mRecorder.resume();
    }

    /** Stops the recorder, then each encoder, which reports onStopped. */
    public void stopRecording() {
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // MediaRecorder throws here when no data was received before stop.
            Log.e("MediaMuxerWrapper", "stop failed", e);
        }
        for (MediaEncoder encoder : new ArrayList<>(mEncoders)) {
            encoder.stop();
            encoder.mListener.onStopped(encoder);
        }
    }

    public void release() {
        mRecorder.release();
    }
}
