/*
 * Tests the JSON index of recorded files that FileHelper keeps: adding entries under a key,
 * renaming on a key clash, removing entries, and building video, image and combined lists from the
 * index. Each test creates empty files in the app's external files folder. It wraps each file in a
 * RecordedFile with a duration, a fixed resolution and a content URI, then reads the index back as
 * a JSONObject to see what was written. The video-or-image kind of a RecordedFile and its JSON
 * round trip are checked as well.
 */
package incredible.apps.screen.recorder.db;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import incredible.apps.screen.recorder.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {
    /**
     * This field is set when JUnit builds the test object, which happens before setUp's freshApp
     * call resets FileHelper's index path and calls FileHelper.init.
     */
    private final FileHelper helper = FileHelper.getInstance();
    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.freshApp();
    }

    private RecordedFile file(String name, long duration) throws Exception {
        File f = new File(app.getExternalFilesDir(null), name);
        // The file is created on disk, even though it is empty, so that the listing checks find
        // it. The name also ends the content URI.
        f.createNewFile();
        return new RecordedFile(f, duration, "720X1280", "content://media/external/file/" + name);
    }

    private JSONObject index() throws Exception {
        return new JSONObject(helper.readJsonDashboardFile());
    }

    private static List<String> ids(List<RecordedFile> files) {
        List<String> ids = new ArrayList<>();
        for (RecordedFile f : files) {
            ids.add(f.id);
        }
        return ids;
    }

    @Test
    public void addUsesKeyAndRenamesOnlyOnClash() throws Exception {
        // With true, a key that is already taken is lengthened until it is free: "a" becomes "a1",
        // then a third add becomes "a12". With false, the existing "a" entry is replaced in place.
        assertEquals("a", helper.addEntryToJsonFile("a", file("a.mp4", 1000), true));
        assertEquals("a1", helper.addEntryToJsonFile("a", file("b.mp4", 2000), true));
        assertEquals("a12", helper.addEntryToJsonFile("a", file("c.mp4", 3000), true));
        assertEquals("a", helper.addEntryToJsonFile("a", file("d.mp4", 4000), false));
        JSONObject index = index();
        // Three keys remain: "a", now holding the 4000 ms file, plus "a1" and "a12".
        assertEquals(3, index.length());
        assertEquals(4000, index.getJSONObject("a").getLong("duration"));
        assertEquals(2000, index.getJSONObject("a1").getLong("duration"));

        helper.removeEntryFromJsonFile("a1");
        assertFalse(index().has("a1"));
        assertEquals(2, index().length());

        // An index that cannot be written (here a folder stands in its place) gives no key.
        FileHelper._DOWNLOADS_FILE = app.getFilesDir();
        assertNull(helper.addEntryToJsonFile("b", file("e.mp4", 1000), false));
    }

    @Test
    public void listsExistingFilesNewestFirstByKind() throws Exception {
        helper.addEntryToJsonFile("v1", file("one.mp4", 1000), false);
        helper.addEntryToJsonFile("i1", file("one.png", -1), false);
        RecordedFile gone = file("gone.mp4", 1000);
        // The file is deleted before it is indexed, so "gone" is in the index but has no file
        // behind it.
        new File(gone.getPath()).delete();
        helper.addEntryToJsonFile("gone", gone, false);
        helper.addEntryToJsonFile("v2", file("two.mp4", 2000), false);
        helper.addEntryToJsonFile("i2", file("two.jpg", -1), false);

        // Each list puts the later-added entry first and leaves out "gone", whose file no longer
        // exists. The combined list orders both kinds the same way.
        assertEquals(Arrays.asList("v2", "v1"), ids(helper.getAllVideoList()));
        assertEquals(Arrays.asList("i2", "i1"), ids(helper.getAllImageList()));
        assertEquals(Arrays.asList("i2", "v2", "i1", "v1"), ids(helper.getAllList()));
        assertTrue("the index itself is not pruned", index().has("gone"));
    }

    @Test
    public void recordedFileKindFollowsMp4() throws Exception {
        RecordedFile video = file("clip.mp4", 5000);
        assertTrue(video.isVideo());
        assertEquals(5000, video.getDuration());
        // The .png is given 5000, yet it reports -1: only the .mp4 file keeps its duration.
        RecordedFile image = file("shot.png", 5000);
        assertFalse(image.isVideo());
        assertEquals(-1, image.getDuration());
    }

    @Test
    public void recordedFileJsonRoundTrip() throws Exception {
        RecordedFile video = file("clip.mp4", 5000);
        // The file is rebuilt from its own JSON under a new key; it must equal the original and
        // keep the same record id and other fields.
        RecordedFile back = new RecordedFile(video.getJSON(), "key");
        assertEquals("key", back.id);
        assertEquals(video, back);
        assertEquals(video.getRecordId(), back.getRecordId());
        assertEquals("clip.mp4", back.getFileName());
        assertEquals(5000, back.getDuration());
        assertEquals("720X1280", back.getResolution());
        assertEquals(video.getTotalSize(), back.getTotalSize());
        assertEquals(video.getUri(), back.getUri());
        assertTrue(back.isVideo());
        assertFalse(new RecordedFile(file("shot.png", -1).getJSON(), "i").isVideo());
    }
}
