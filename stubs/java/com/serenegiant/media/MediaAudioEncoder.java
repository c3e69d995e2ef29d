// Stand-in for the serenegiant media encoder library (com.serenegiant.media), which no registry
// serves: the microphone encoder; attaching it makes the muxer's MediaRecorder record MIC audio as AAC.
package com.serenegiant.media;

public class MediaAudioEncoder extends MediaEncoder {

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }
}
