// Stand-in for the system media store (MediaProvider, authority "media"), which Robolectric lacks: it holds the rows
// StandInMediaScanner adds, answers queries on an item uri (_id, _data, mime_type, _display_name, _size), opens the
// file behind it, and deletes the file with its row. Set up for the running application on first use.
package incredible.apps.screen.recorder.stubs;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps scanned files as rows keyed by an increasing id, gives each file one uri under the video,
 * image or files collection by mime type, and serves query, getType, openFile and delete for
 * single item uris only; each application gets its own provider on first get().
 */
public class StandInMediaStore extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};
    private static Application application;
    private static StandInMediaStore store;

    /** Rows by id: {path, mime type}. */
    private final Map<Long, String[]> rows = new LinkedHashMap<>();
    private long nextId = 1;

    static synchronized StandInMediaStore get() {
        if (application != RuntimeEnvironment.getApplication()) {
            store = Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
            application = RuntimeEnvironment.getApplication();
        }
        return store;
    }

    /** The uri of the file's row, added if the file has none yet. */
    synchronized Uri add(String path, String mimeType) {
        long id = -1;
        for (Map.Entry<Long, String[]> row : rows.entrySet()) {
            if (row.getValue()[0].equals(path)) {
                id = row.getKey();
            }
        }
        if (id < 0) {
            id = nextId++;
            rows.put(id, new String[]{path, mimeType});
        }
        Uri collection = mimeType.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : mimeType.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");
        return ContentUris.withAppendedId(collection, id);
    }

    private long idOf(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (NumberFormatException | UnsupportedOperationException e) {
            return -1;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        long id = idOf(uri);
        String[] row = rows.get(id);
        if (row != null) {
            File file = new File(row[0]);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case MediaStore.MediaColumns._ID: values[i] = id; break;
                    case MediaStore.MediaColumns.DATA: values[i] = row[0]; break;
                    case MediaStore.MediaColumns.MIME_TYPE: values[i] = row[1]; break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: values[i] = file.getName(); break;
                    case MediaStore.MediaColumns.SIZE: values[i] = file.length(); break;
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        String[] row = rows.get(idOf(uri));
        return row == null ? null : row[1];
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] row = rows.remove(idOf(uri));
        if (row == null) {
            return 0;
        }
        new File(row[0]).delete();
        return 1;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] row = rows.get(idOf(uri));
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(row[0]), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * This stub throws on insert and update, unlike the platform provider, which adds or changes
     * rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the stand-in media store only takes files from the scanner");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the stand-in media store only takes files from the scanner");
    }
}
