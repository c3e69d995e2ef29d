/*
 * Keeps an index of recordings as one JSON object in a file named "recordings" under the app's
 * files directory, keyed by entry name, each value being a RecordedFile's JSON. init must run
 * before any other method, because every read and write goes through the static _DOWNLOADS_FILE.
 * Each change reads the whole file, edits the parsed object and writes it back indented by four
 * spaces. The list methods parse the index, drop entries whose media file no longer exists on
 * disk, and reverse the result. The index methods are synchronized on the one shared instance.
 */
package incredible.apps.screen.recorder.db;

import android.content.Context;

import incredible.apps.screen.recorder.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FileHelper {

    private static String DEBUG_TAG = FileHelper.class.getSimpleName();

    private static FileHelper _instance = new FileHelper();

    public static File _DOWNLOADS_FILE = null;

    public static void init(Context context) {
        // Only the first call sets the file; later calls, even with another context, keep it.
        if (_DOWNLOADS_FILE == null) {
            _DOWNLOADS_FILE = new File(context.getFilesDir(), "recordings");
        }
    }

    public static FileHelper getInstance() {
        return _instance;
    }

    private FileHelper() {
    }

    /**
     * Rewrites the whole index file with the entry added and returns the key actually used, which
     * differs from entryPath only when nameClash renamed it, or null when the entry was not saved.
     */
    public synchronized String addEntryToJsonFile(String entryPath, RecordedFile toAdd, boolean nameClash) {
        String JSONval = readJsonDashboardFile();
        JSONObject toAddJSON = toAdd.getJSON();
        JSONObject all = null;
        try {
            all = new JSONObject(JSONval);
            // A clash is resolved only when nameClash is true; otherwise put overwrites an
            // existing entry under the same key.
            if ((all.optJSONObject(entryPath) != null) && nameClash) {
                entryPath = getNextId(all, entryPath);
            }
            all.put(entryPath, toAddJSON);

        } catch (JSONException e) {
            Logger.e(DEBUG_TAG, "JSONException @ addEntryToJsonFile");
        }

        // If parsing failed, all is still null and the NullPointerException below is caught, so
        // the file is left untouched and no key is returned.
        try {
            writeToFile(_DOWNLOADS_FILE, all.toString(4));
        } catch (JSONException e) {
            Logger.e(DEBUG_TAG, "JSONException @ addEntryToJsonFile");
            entryPath = null;
        } catch (NullPointerException e) {
            Logger.e(DEBUG_TAG, "NPE @ addEntryToJsonFile");
            entryPath = null;
        } catch (IOException e) {
            Logger.e(DEBUG_TAG, "IOException @ addEntryToJsonFile");
            entryPath = null;
        }
        return entryPath;
    }

    /**
     * Appends a growing counter until the key is free, and suffixes pile up rather than replace:
     * with "rec" and "rec1" taken, it tries "rec1", then "rec12", and returns "rec12" if that is
     * free.
     */
    private String getNextId(JSONObject jObj, String def) {
        String id = def;
        int toAdd = 1;
        while (true) {
            if (jObj.optJSONObject(id) != null) {
                id = id + toAdd;
                toAdd++;
            } else {
                return id;
            }
        }
    }


    /**
     * Synchronized like the other index methods, so it cannot interleave with a concurrent add and
     * lose one of the two changes.
     */
    public synchronized void removeEntryFromJsonFile(String entryPath) {
        String JSONval = readJsonDashboardFile();
        JSONObject all = null;
        try {
            all = new JSONObject(JSONval);
            // Removing a key that is absent leaves the object unchanged, so the file is rewritten
            // with the same entries.
            all.remove(entryPath);
        } catch (JSONException e) {
            Logger.e(DEBUG_TAG, "JSONException @ addEntryToJsonFile");
        }
        // As in the add path, a parse failure leaves all null and the caught NullPointerException
        // keeps the file from being overwritten.
        try {
            writeToFile(_DOWNLOADS_FILE, all.toString(4));
        } catch (JSONException e) {
            Logger.e(DEBUG_TAG, "JSONException @ removeEntryFromJsonFile");
        } catch (NullPointerException e) {
            Logger.e(DEBUG_TAG, "NPE @ removeEntryFromJsonFile");
        } catch (IOException e) {
            Logger.e(DEBUG_TAG, "IOException @ removeEntryFromJsonFile");
        }

    }

    public synchronized String readJsonDashboardFile() {
        String JSONval = "{}";
        // A missing file reads as an empty object, so the first add starts a fresh index.
        if (_DOWNLOADS_FILE.exists()) {
            try {
                JSONval = readFromFile(_DOWNLOADS_FILE);
            } catch (IOException e) {
                JSONval = "{}";
                Logger.e(DEBUG_TAG, "JSONException @ addEntryToJsonFile");
            }
        }
        return JSONval;
    }

    public synchronized List<RecordedFile> getAllList() {
        List<RecordedFile> videosList = new ArrayList<>();
        String JSONval = readJsonDashboardFile();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(JSONval);
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONObject jVideo = jsonObject.optJSONObject(name);
                // A value that is not an object gives a null jVideo; the resulting
                // NullPointerException is caught below, which ends the loop and keeps the entries
                // gathered so far.
                if (new File(jVideo.optString("path")).exists())
                    videosList.add(new RecordedFile(jVideo, name));
            }

        } catch (JSONException e) {
            Logger.e(DEBUG_TAG, "JSONException @ getAllList: " + e.getMessage());
        }  catch (Exception e) {
            Logger.e(DEBUG_TAG, "Exception @ getAllList: " + e.getMessage());
        }

        // Reverses the key iteration order of the parsed index; lists of zero or one entry need no
        // change.
        if (videosList.size() > 1) {
            Collections.reverse(videosList);
        }
        return videosList;
    }

    public synchronized List<RecordedFile> getAllVideoList() {
        List<RecordedFile> videosList = new ArrayList<>();
        String JSONval = readJsonDashboardFile();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(JSONval);
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONObject jVideo = jsonObject.optJSONObject(name);

                // Filters on the stored type string, so an entry with no type reads as an empty
                // string and appears in neither typed list.
                if (jVideo.optString("type").equals(RecordedFile.TYPE_VIDEO)){
                    if (new File(jVideo.optString("path")).exists())
                        videosList.add(new RecordedFile(jVideo, name));
                }
            }

        } catch (Exception e) {
            // Ignored; whatever was collected so far is returned
        }

        if (videosList.size() > 1) {
            Collections.reverse(videosList);
        }
        return videosList;
    }

    public synchronized List<RecordedFile> getAllImageList() {
        List<RecordedFile> imagesList = new ArrayList<>();
        String JSONval = readJsonDashboardFile();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(JSONval);
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONObject jVideo = jsonObject.optJSONObject(name);
                if (jVideo.optString("type").equals(RecordedFile.TYPE_IMAGE)){
                    if (new File(jVideo.optString("path")).exists())
                        imagesList.add(new RecordedFile(jVideo, name));
                }
            }

        } catch (Exception e) {
            // Ignored; whatever was collected so far is returned
        }

        if (imagesList.size() > 1) {
            Collections.reverse(imagesList);
        }
        return imagesList;
    }

    /**
     * The stream is opened in overwrite mode, so each call replaces the file's whole content. A
     * failed write is passed on to the caller.
     */
    public void writeToFile(File file, String content) throws IOException {
        try (InputStream in = new ByteArrayInputStream(content.getBytes("UTF-8"));
             OutputStream out = new FileOutputStream(file)) {
            // available() on a ByteArrayInputStream is the full remaining byte count, so this
            // single read copies the whole encoded content.
            byte[] buf = new byte[in.available()];
            in.read(buf);
            out.write(buf);
        }

    }

    public String readFromFile(File file) throws IOException {
        StringBuilder ret = null;
        // For a missing file ret stays null and the return ends in a NullPointerException;
        // readJsonDashboardFile checks exists() before calling.
        if (file.exists()) {
            ret = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String aDataRow;
                while ((aDataRow = reader.readLine()) != null) {
                    ret.append(aDataRow);
                    // Every line gets a newline, so the result ends with one even if the file did
                    // not; JSON parsing ignores the extra whitespace.
                    ret.append('\n');
                }
            }
        }
        return ret.toString();
    }
}
