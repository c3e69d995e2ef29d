// Stand-in for the serenegiant media encoder library (com.serenegiant.media), which no registry
// serves: an encoder attached to a MediaMuxerWrapper, which hands the encoding to MediaRecorder.
package com.serenegiant.media;

import android.media.MediaRecorder;

public abstract class MediaEncoder {

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected final MediaEncoderListener mListener;

    /** Attaches this encoder to the muxer; this must happen before the muxer is prepared. */
    MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        mListener = listener;
        muxer.addEncoder(this);
    }

    /** Finishes this encoder's own preparation once the muxer's recorder is prepared. */
    void prepare(MediaRecorder recorder) {
    }

    /** Releases what this encoder holds once the recorder has stopped. */
    void stop() {
    }
}
