// Stand-in for the video view's player (VideoView and the MediaPlayer under it): Robolectric's shadow keeps the uri
// and listeners but never prepares anything. This one opens the uri with a MediaPlayer as the platform does, giving
// Robolectric's player shadow the duration read from the file's MP4 header (StandInMediaMetadataRetriever), or what
// StandInMediaRecorder registered for a recording, and prepares it asynchronously: later on the main looper the
// view's getDuration() becomes the real duration and the app's OnPreparedListener hears the player. A source that is
// not a readable video reports MEDIA_ERROR_UNKNOWN to the app's OnErrorListener, or, as the platform does when there
// is none or it declines, shows the "can't play this video" dialog. Start, pause and seek keep Robolectric's state.
package incredible.apps.screen.recorder.stubs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@Implements(VideoView.class)
public class StandInVideoView extends ShadowVideoView {
    @RealObject
    private VideoView view;
    private MediaPlayer player;

    @Implementation
    protected void setVideoURI(final Uri uri) {
        super.setVideoURI(uri);
        release();
        if (uri == null) {
            return;
        }
        final MediaPlayer mp = player = new MediaPlayer();
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer prepared) {
                setDuration(prepared.getDuration());
                // Unlike VideoView, a start() requested before preparing does not begin playback
                // here once the player is prepared.
                if (getOnPreparedListener() != null) {
                    getOnPreparedListener().onPrepared(prepared);
                }
            }
        });
        // As on the platform, the player opens the video once the view is in a window (its surface exists).
        view.post(new Runnable() {
            @Override
            public void run() {
                if (player != mp) {
                    return;
                }
                Context context = view.getContext();
                long[] info = StandInMediaMetadataRetriever.read(context, uri);
                if (info != null) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo((int) info[0], 0));
                }
                try {
                    mp.setDataSource(context, uri);
                    mp.prepareAsync();
                } catch (Exception e) { // unknown to the player: neither a readable MP4 nor a registered recording
                    fail(mp);
                }
            }
        });
    }

    @Implementation
    protected void stopPlayback() {
        super.stopPlayback();
        release();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(final MediaPlayer mp) {
        if (getOnErrorListener() != null && getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)) {
            return;
        }
        if (view.getWindowToken() != null) {
            new AlertDialog.Builder(view.getContext())
                    .setMessage(com.android.internal.R.string.VideoView_error_text_unknown)
                    .setPositiveButton(com.android.internal.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getOnCompletionListener() != null) {
                                getOnCompletionListener().onCompletion(mp);
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
