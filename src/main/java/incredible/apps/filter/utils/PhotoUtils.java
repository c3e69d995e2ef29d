package incredible.apps.filter.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoUtils {

    /**
     * Copies the picked image into a new file in the app's files folder, so the app owns it (the
     * previous logo file is deleted when a new one is set). Null when the uri cannot be read.
     */
    public static File getFileFromUri(Context context, Uri uri) {
        // The timestamp gives each pick its own file name, so copying never overwrites the logo
        // file still in use.
        File file = new File(context.getFilesDir(), "logo_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // The resolver can return null instead of throwing; this routes that case into the
            // catch too.
            if (in == null) {
                throw new java.io.IOException("No stream for " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (Exception e) {
            // The output file already exists once the stream opens, so a failed copy would
            // otherwise leave an empty or partial file behind.
            file.delete();
            return null;
        }
    }
}
