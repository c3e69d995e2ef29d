/*
 * Holds one recording's metadata and converts it to and from the JSON stored as one value in
 * FileHelper's index. The File constructor builds a fresh entry from a saved file, while the two
 * JSONObject constructors rebuild one read back from the index, the second also keeping the index
 * key as id. getJSON writes the same keys the JSON constructors read, with isVideo stored as the
 * type string.
 */
package incredible.apps.screen.recorder.db;

import android.net.Uri;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordedFile {
    public static String TYPE_VIDEO = "VIDEO";
    public static String TYPE_IMAGE = "IMAGE";

    /**
     * Index key of the entry; it stays empty unless the two-argument JSON constructor set it.
     */
    public String id = "";
    private final long recordId;
    private final String fileName;
    private final long duration;
    private final boolean isVideo;
    private final long fileSize;
    private final String path;
    private final String resolution;
    private final String uri;

    public RecordedFile(File file, long duration, String resolution, String uri) {
        // Creation time in milliseconds serves as the record id, so two entries built in the same
        // millisecond share it.
        this.recordId = System.currentTimeMillis();
        this.fileName = file.getName();
        this.fileSize = file.length();
        this.uri = uri;
        this.resolution = resolution;
        // The type comes from ".mp4" appearing anywhere in the absolute path, directory names
        // included; anything else counts as an image with duration -1.
        this.isVideo = file.getAbsolutePath().contains(".mp4");
        if (isVideo)
            this.duration = duration;
        else
            this.duration = -1L;
        this.path = file.getAbsolutePath();
    }

    public RecordedFile(JSONObject jObj) {
        this.recordId = jObj.optLong("recordId");
        this.fileName = jObj.optString("fileName");
        // Missing keys read as 0 or an empty string, and a missing type makes the entry an image.
        this.duration = jObj.optLong("duration");
        this.uri = jObj.optString("uri");
        this.isVideo = jObj.optString("type").equals(TYPE_VIDEO);
        this.fileSize = jObj.optLong("fileSize");
        this.path = jObj.optString("path");
        this.resolution = jObj.optString("resolution");
    }

    public RecordedFile(JSONObject jObj, String name) {
        this.id = name;
        this.recordId = jObj.optLong("recordId");
        this.uri = jObj.optString("uri");
        this.fileName = jObj.optString("fileName");
        this.duration = jObj.optLong("duration");
        this.isVideo = jObj.optString("type").equals(TYPE_VIDEO);
        this.resolution = jObj.optString("resolution");
        this.fileSize = jObj.optLong("fileSize");
        this.path = jObj.optString("path");
    }

    public JSONObject getJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fileName", fileName);
            jsonObject.put("recordId", recordId);
            jsonObject.put("type", (isVideo) ? TYPE_VIDEO : TYPE_IMAGE);
            jsonObject.put("duration", duration);
            jsonObject.put("path", path);
            jsonObject.put("fileSize", fileSize);
            jsonObject.put("resolution", resolution);
            jsonObject.put("uri", uri);
        } catch (JSONException e) {

        }
        return jsonObject;
    }

    public String getFileName() {
        return fileName;
    }

    public long getRecordId() {
        return recordId;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public long getDuration() {
        return duration;
    }

    public String getResolution() {
        return resolution;
    }

    /**
     * Parses the uri string given at creation, which need not match getFileUri, built from the
     * path.
     */
    public Uri getUri() {
        return Uri.parse(uri);
    }

    public Uri getFileUri() {
        return Uri.fromFile(new File(path));
    }

    public long getTotalSize() {
        return this.fileSize;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RecordedFile) {
            RecordedFile other = (RecordedFile) obj;
            // Equal when recordId, type and path match; duration is not compared
            return ((other.recordId == this.recordId) && (this.isVideo == other.isVideo()) && (this.path.equals(other.getPath())));
        }
        // Objects that are not a RecordedFile fall back to identity comparison.
        return super.equals(obj);
    }
}
