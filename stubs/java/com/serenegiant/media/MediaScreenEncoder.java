// Stand-in for the serenegiant media encoder library (com.serenegiant.media), which no registry
// serves: the screen encoder; it mirrors the MediaProjection into the muxer's MediaRecorder surface.
package com.serenegiant.media;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;

/**
 * Keeps the size the muxer records at; prepare mirrors the projection into the recorder's surface
 * through a virtual display, which stop releases.
 */
public class MediaScreenEncoder extends MediaEncoder {

    final int mWidth;
    final int mHeight;
    private final int mDensity;
    private final MediaProjection mProjection;
    private VirtualDisplay mVirtualDisplay;

    public MediaScreenEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, MediaProjection projection,
                              int width, int height, int density) {
        super(muxer, listener);
        mProjection = projection;
        mWidth = width;
        mHeight = height;
        mDensity = density;
    }

    @Override
    void prepare(MediaRecorder recorder) {
        mVirtualDisplay = mProjection.createVirtualDisplay("MediaScreenEncoder", mWidth, mHeight, mDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, recorder.getSurface(), null, null);
    }

    @Override
    void stop() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
    }
}
