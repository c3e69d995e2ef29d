// Stand-in for the media scanner service (MediaScannerConnection.scanFile): Robolectric's shadow records the paths
// but never answers. This one scans each path later on the main looper, as the platform answers asynchronously: an
// existing file gets a row in StandInMediaStore (type from its extension, as on Android 10+, which ignores the given
// types) and the listener hears its content uri; a missing file gets null. A recording's content uri becomes
// readable through MediaMetadataRetriever/MediaPlayer like its path (StandInMediaRecorder).
package incredible.apps.screen.recorder.stubs;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Locale;

@Implements(MediaScannerConnection.class)
public class StandInMediaScanner extends ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(final Context context, String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        Handler main = new Handler(Looper.getMainLooper());
        for (final String path : paths) {
            // Each path is answered on the main looper in this stub, while the platform calls the
            // listener on a background thread.
            main.post(new Runnable() {
                @Override
                public void run() {
                    Uri uri = null;
                    if (path != null && new File(path).isFile()) {
                        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        uri = StandInMediaStore.get().add(path, mimeType != null ? mimeType : "application/octet-stream");
                        StandInMediaRecorder.publish(path, DataSource.toDataSource(context, uri));
                    }
                    if (callback != null) {
                        callback.onScanCompleted(path, uri);
                    }
                }
            });
        }
    }
}
