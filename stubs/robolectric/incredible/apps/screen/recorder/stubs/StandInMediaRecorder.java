// Stand-in for the media recorder's encoder and muxer (MediaRecorder): Robolectric's shadow keeps the settings only
// and writes nothing. This one also opens the output file at prepare() as the platform does, times the recording on
// SystemClock.uptimeMillis (less paused spans; pause()/resume() work while recording). A stop() with no time since
// start() has had no data and throws a RuntimeException, as the platform's does; otherwise stop() leaves a
// placeholder file (an MP4 'ftyp' header, no media) and registers what was recorded - duration, video size and a
// frame of the screen - with Robolectric's MediaMetadataRetriever and MediaPlayer shadows, for the path and its
// file: uri; StandInMediaScanner adds the content uri once it gives one.
package incredible.apps.screen.recorder.stubs;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaRecorder.class)
public class StandInMediaRecorder extends ShadowMediaRecorder {
    private static final byte[] FTYP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '2'};
    /** Finished recordings by output path. */
    private static final Map<String, Recording> RECORDED = new ConcurrentHashMap<>();

    private static class Recording {
        int width;
        int height;
        long duration;
        Bitmap frame;
    }

    private long startedAt;
    private long pausedAt = -1;
    private long pausedFor;

    @Implementation
    protected void setOutputFile(File file) {
        setOutputFile(file.getAbsolutePath());
    }

    @Implementation
    protected void prepare() {
        super.prepare();
        if (getOutputPath() != null) {
            try {
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                StandInMediaRecorder.<RuntimeException>rethrow(e);
            }
        }
    }

    @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
        pausedAt = -1;
        pausedFor = 0;
    }

    @Implementation
    protected void pause() {
        checkRecording();
        if (pausedAt < 0) {
            pausedAt = SystemClock.uptimeMillis();
        }
    }

    @Implementation
    protected void resume() {
        checkRecording();
        if (pausedAt >= 0) {
            pausedFor += SystemClock.uptimeMillis() - pausedAt;
            pausedAt = -1;
        }
    }

    @Implementation
    protected void stop() {
        resume();
        long duration = SystemClock.uptimeMillis() - startedAt - pausedFor;
        super.stop();
        if (SystemClock.uptimeMillis() == startedAt) {
            throw new RuntimeException("stop failed.");
        }
        String path = getOutputPath();
        if (path == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(FTYP);
        } catch (IOException e) {
            throw new RuntimeException("stop failed.", e);
        }
        Recording recording = new Recording();
        recording.width = getVideoWidth();
        recording.height = getVideoHeight();
        recording.duration = duration;
        if (recording.width > 0 && recording.height > 0) {
            recording.frame = Bitmap.createBitmap(recording.width, recording.height, Bitmap.Config.ARGB_8888);
            // The frame is plain SCREEN_COLOR whatever the projection showed; a device's file
            // holds the captured picture.
            recording.frame.eraseColor(StandInMediaProjection.SCREEN_COLOR);
        }
        RECORDED.put(path, recording);
        publish(path, DataSource.toDataSource(path));
        publish(path, DataSource.toDataSource(Uri.fromFile(new File(path)).toString()));
    }

    /** Makes a finished recording readable and playable through another name of it (e.g. its content uri). */
    static void publish(String path, DataSource source) {
        Recording recording = RECORDED.get(path);
        if (recording == null) {
            return;
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(recording.duration));
        // Robolectric's MediaPlayer gets only the length and no media, so playing it shows nothing
        // of the recording.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) recording.duration, 0));
        if (recording.frame != null) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(recording.width));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(recording.height));
            // The first frame, at 0 us and at 1 us (the time Robolectric's getFrameAtTime() without arguments asks for).
            ShadowMediaMetadataRetriever.addFrame(source, 0, recording.frame);
            ShadowMediaMetadataRetriever.addFrame(source, 1, recording.frame);
        }
    }

    private void checkRecording() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
