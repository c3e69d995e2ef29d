// Stand-in for the media framework's metadata reader (MediaMetadataRetriever): Robolectric's shadow answers only for
// data sources registered with it. This one also reads the video the app opens - a path, a file: uri, or a content:
// uri whose provider (StandInMediaStore) gives the file's path in its _data column - and answers the duration and
// the video track's width and height from the file's own MP4 header (moov/mvhd and the video sample entry; the
// media data is not read). What the file does not tell, e.g. a StandInMediaRecorder placeholder, comes from what is
// registered; a source that is neither a readable MP4 nor registered fails in setDataSource, as on a device.
package incredible.apps.screen.recorder.stubs;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.mp4parser.IsoFile;
import org.mp4parser.PropertyBoxParserImpl;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

@Implements(MediaMetadataRetriever.class)
public class StandInMediaMetadataRetriever extends ShadowMediaMetadataRetriever {

    @Implementation
    protected void setDataSource(String path) {
        if (path == null) {
            throw new IllegalArgumentException("null path");
        }
        open(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(path)), DataSource.toDataSource(path));
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        open(context, uri, DataSource.toDataSource(context, uri));
    }

    private void open(Context context, Uri uri, DataSource source) {
        long[] info = read(context, uri);
        // Only duration, width and height come from the file; other keys a device reads from it,
        // such as rotation or bitrate, come only from what is registered.
        if (info != null) {
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(info[0]));
            if (info[1] > 0) {
                addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(info[1]));
                addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(info[2]));
            }
        }
        setDataSource(source);
        if (extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) == null) {
            throw new IllegalArgumentException("setDataSource failed: not a readable video: " + uri);
        }
    }

    /** {duration ms, video width, video height} from the MP4 header of the file behind the uri; null if it has none. */
    static long[] read(Context context, Uri uri) {
        String path = uri.getPath();
        try {
            if ("content".equals(uri.getScheme())) {
                // The provider's file by its path: Robolectric on Java 17 cannot close a provider's ParcelFileDescriptor.
                try (Cursor row = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                    path = row != null && row.moveToFirst() ? row.getString(0) : null;
                }
            }
            try (FileChannel channel = new FileInputStream(path).getChannel()) {
                ByteBuffer head = ByteBuffer.allocate(8);
                channel.read(head);
                if (head.position() < 8 || !"ftyp".equals(new String(head.array(), 4, 4, StandardCharsets.ISO_8859_1))) {
                    return null; // not an ISO media file
                }
                channel.position(0);
                // Only the header boxes are read; the media data is skipped.
                try (IsoFile iso = new IsoFile(channel, new PropertyBoxParserImpl().skippingBoxes("mdat"))) {
                    MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
                    // For example, duration 3000 at timescale 600 gives 5000 ms; the division
                    // truncates to whole milliseconds.
                    long[] info = {header.getDuration() * 1000 / header.getTimescale(), 0, 0};
                    for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
                        if ("vide".equals(track.getMediaBox().getHandlerBox().getHandlerType())) {
                            VisualSampleEntry video = (VisualSampleEntry) track.getSampleTableBox().getSampleDescriptionBox().getSampleEntry();
                            info[1] = video.getWidth();
                            info[2] = video.getHeight();
                            break;
                        }
                    }
                    return info;
                }
            }
        } catch (Exception e) { // no such file, or no movie header in it
            return null;
        }
    }
}
