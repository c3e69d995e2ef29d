/*
 * Records the screen to a file by pairing a MediaMuxerWrapper with a screen encoder and, when
 * allowed, an audio encoder. It reads the file name, projection and listener from the
 * RecordingSession and writes the output path and projection back to it. Every method works under
 * the static lock sSync, which all instances share. startCustomScreenRecord must run first,
 * because stop, pause and resume do nothing while mMuxer is null. stopCustonScreenRecord only asks
 * the muxer to stop; the muxer is released, and the media scan runs, in onStopped once the last
 * encoder has stopped.
 */
package incredible.apps.screen.recorder.service;

import android.content.Context;

import com.serenegiant.media.MediaAudioEncoder;
import com.serenegiant.media.MediaEncoder;
import com.serenegiant.media.MediaMuxerWrapper;
import com.serenegiant.media.MediaScreenEncoder;

import incredible.apps.screen.recorder.overlay.CameraOverlayView;
import incredible.apps.screen.recorder.util.Logger;
import incredible.apps.screen.recorder.util.Pref;
import incredible.apps.screen.recorder.util.ScreenUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;

class CustomEncoderHelper {

    private static Object sSync = new Object();

    private Context mContext;

    private MediaMuxerWrapper mMuxer;

    private RecordingSession recordingSession;
    /**
     * Counts the encoders attached to the current muxer; onStopped treats reaching zero as the end
     * of the recording.
     */
    private int encoders=0;

    CustomEncoderHelper(Context context,RecordingSession recordingSession){
        this.recordingSession=recordingSession;
        mContext =context;
    }

    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder encoder) {
            // Only logs; recording starts from startCustomScreenRecord, not from this callback.
            Logger.v("onPrepared:encoder=" + encoder);

        }

        @Override
        public void onStopped(final MediaEncoder encoder) {

            // Encoders stop separately, each on its own thread, so the count and the muxer change
            // under the lock. Only the last one to stop triggers the media scan and the muxer
            // release, so the file is complete by then.
            synchronized (sSync) {
                encoders--;
                if(encoders==0){
                    recordingSession.scanMedia(null);
                    if (mMuxer != null) {
                        mMuxer.release();
                        mMuxer = null;
                    }
                }
            }
            Logger.e("onStopped:encoder=" + encoders);
        }
    };


    void startCustomScreenRecord() {
        synchronized (sSync) {
            // A non-null muxer means a recording is running or still finishing, so a second start,
            // or a start before the last encoder has stopped, does nothing.
            if (mMuxer == null) {
                Logger.d("Starting screen recording...");
                ScreenUtil.RecordingInfo recordingInfo = ScreenUtil.getRecordingInfo(mContext,Pref.getInstance().getShowVideoSize());
                Logger.d("Recording: %s x %s @ %s", recordingInfo.width, recordingInfo.height, recordingInfo.density);

                // The output file is named by formatting the current time with the session's
                // fileFormat.
                final String fileName = recordingSession.fileFormat.format(new Date());
                recordingSession.outputFile = new File(recordingSession.outputVideoRoot, fileName).getAbsolutePath();
                recordingSession.projection = recordingSession.projectionManager.getMediaProjection(recordingSession.resultCode, recordingSession.data);
                // If no projection is returned, nothing starts and no listener is called.
                if (recordingSession.projection != null) {
                    Logger.v("startRecording:");
                    try {
                        mMuxer = new MediaMuxerWrapper(recordingSession.outputFile);
                        // The encoder objects are not kept in a field; after this they are driven
                        // only through the mMuxer calls below.
                        new MediaScreenEncoder(mMuxer,mMediaEncoderListener,
                                recordingSession.projection,recordingInfo.width, recordingInfo.height,recordingInfo.density);
                        // The count goes up before prepare and startRecording, so the onStopped
                        // calls to come can each decrement a count that is already complete: 2
                        // with audio, 1 without.
                        encoders++;
                        if (Pref.getInstance().canRecordAudio(mContext)) {
                            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
                            encoders++;
                        }
                        mMuxer.prepare();
                        mMuxer.startRecording();
                        recordingSession.mListener.onStart(true);
                        // The camera overlay is only created once recording has started and
                        // onStart has been sent.
                        if (Pref.getInstance().canUseCamera(mContext)) {
                            recordingSession. cameraOverlayView = CameraOverlayView.create(mContext);
                            Logger.d("Camera overyaly created.");
                        }
                    } catch (final IOException e) {
                        Logger.e("startScreenRecord:", e);
                        // Nothing records: the muxer and the projection are let go and the session
                        // ends, so a later start is not taken for a running one.
                        if (mMuxer != null) {
                            mMuxer.release();
                        }
                        mMuxer = null;
                        encoders = 0;
                        recordingSession.projection.stop();
                        recordingSession.mListener.onEnd();
                    }
                }

            }
        }
    }

    void stopCustonScreenRecord() {
        Logger.v("stopScreenRecord:mMuxer=" + mMuxer);
        synchronized (sSync) {

            if (mMuxer != null) {
                // mMuxer is left non-null here; onStopped clears it after the encoders stop, and
                // until then this method and pause and resume still reach the stopping muxer.
                mMuxer.stopRecording();
                recordingSession.hideOverlay();
                recordingSession.mListener.onStop();
            }
        }

    }

    void pauseScreenRecord() {
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.pauseRecording();
            }
        }
    }

    void resumeScreenRecord() {
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.resumeRecording();
            }
        }
    }
}
