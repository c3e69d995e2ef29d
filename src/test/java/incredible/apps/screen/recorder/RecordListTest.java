/*
 * Robolectric tests of the recordings list on MainActivity. Real files are written under the
 * public Movies and Pictures folders and indexed through FileHelper, and the test then reads,
 * opens, shares and deletes rows through the views. The list fills in the background, so waitFor
 * polls with 20 ms sleeps, and waitForRows waits until both the adapter and the laid-out ListView
 * hold the expected row count. awaitDeletedUntold sleeps without running the UI thread, to show
 * that a background delete leaves the adapter's count equal to the list's. Two more tests call
 * RecordListAdapter directly, for time formatting and for selection order.
 */
package incredible.apps.screen.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import incredible.apps.screen.recorder.adapter.RecordListAdapter;
import incredible.apps.screen.recorder.db.FileHelper;
import incredible.apps.screen.recorder.db.RecordedFile;
import incredible.apps.screen.recorder.edit.PhotoEditActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordListTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.freshApp();
        TestSupport.grantAll(app);
    }

    /** Stores a real file of the given size and indexes it as the recorder does. */
    private static File add(String dir, String id, String name, long duration, int bytes, String uri) throws Exception {
        // The file goes in dir/ScreenRecordingHD and holds `bytes` zero bytes, giving the size
        // column a known value.
        File folder = new File(Environment.getExternalStoragePublicDirectory(dir), "ScreenRecordingHD");
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        // The resolution "720X1280" and the content uri are stored with the entry under id; rows
        // and the share intent read them back.
        FileHelper.getInstance().addEntryToJsonFile(id, new RecordedFile(file, duration, "720X1280", uri), false);
        return file;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 250 polls of 20 ms, about 5 s. The final call outside the loop turns a timeout
        // into a failed assertion.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            TestSupport.idle(0);
        }
        assertTrue("condition not reached", condition.call());
    }

    private static ListView waitForRows(final Activity activity, final int rows) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Children are checked too, because the adapter can hold the rows before the
                // ListView has laid them out, and the tests read row views by index.
                return list.getAdapter().getCount() == rows && list.getChildCount() == rows;
            }
        });
        return list;
    }

    /**
     * Waits for the file's background delete without running the UI thread: until it runs, the list's adapter
     * keeps the rows that the list was told of.
     */
    private static void awaitDeletedUntold(File file, ListView list) throws Exception {
        // Only sleeps, with no idling, so work posted to the UI thread stays pending. The extra
        // 200 ms lets background work after the delete finish.
        for (int i = 0; i < 250 && file.exists(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        // list.getCount() is the count the list was last told of; a mismatch would mean the
        // adapter changed off the UI thread.
        assertEquals(list.getCount(), list.getAdapter().getCount());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void clickAction(Activity activity, int itemId) {
        // The fragment is looked up by the tag "fragment_0", and its private mActionMode is read
        // by reflection. A long press must have started the action mode first.
        RecordListFragment fragment = (RecordListFragment) activity.getFragmentManager().findFragmentByTag("fragment_0");
        ActionMode mode = ReflectionHelpers.getField(fragment, "mActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
    }

    @Test
    public void videosListOpensSharesAndDeletes() throws Exception {
        String movies = Environment.DIRECTORY_MOVIES;
        // The entries are v1 at 65000 ms and 5 KB; "gone", indexed but with its file deleted; i1,
        // a picture; and v2 at 3725000 ms and 2 MB, added last so it is newest.
        final File older = add(movies, "v1", "older.mp4", 65000, 5 * 1024, "content://media/external/video/media/1");
        add(movies, "gone", "gone.mp4", 1000, 10, "content://media/external/video/media/2").delete();
        add(Environment.DIRECTORY_PICTURES, "i1", "shot.png", -1, 10, "content://media/external/images/media/3");
        File newer = add(movies, "v2", "newer.mp4", 3725000, 2 * 1024 * 1024, "content://media/external/video/media/4");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two rows are expected: the deleted file and the picture are left out of the videos list.
        ListView list = waitForRows(activity, 2);
        View newest = list.getChildAt(0);
        assertEquals("Res:720X1280", text(newest, R.id.tv_resolution));
        // 3725000 ms is 1 h 2 min 5 s, shown as 1:02:05; 2 × 1024 × 1024 bytes shows as 2 MB.
        assertEquals("Dur:1:02:05", text(newest, R.id.tv_duration));
        assertEquals("Size:2 MB", text(newest, R.id.tv_size));
        assertTrue(text(list.getChildAt(1), R.id.tv_file_path).endsWith("older.mp4"));
        assertEquals("Dur:01:05", text(list.getChildAt(1), R.id.tv_duration));
        assertEquals("Size:5 KB", text(list.getChildAt(1), R.id.tv_size));

        newest.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // A tap plays the stored content uri, not the file path.
        assertEquals(Uri.parse("content://media/external/video/media/4"), play.getData());

        // Share both: a long press starts selecting, a tap adds the other row.
        newest.performLongClick();
        list.getChildAt(1).performClick();
        clickAction(activity, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The streams follow list order, newest first.
        assertEquals(Arrays.asList(Uri.parse("content://media/external/video/media/4"),
                Uri.parse("content://media/external/video/media/1")), streams);

        // The media uri is unknown to the resolver, so the file is deleted from its path.
        list.getChildAt(1).performLongClick();
        clickAction(activity, R.id.action_delete);
        // Delete asks for confirmation, and the positive button goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitDeletedUntold(older, list);
        waitForRows(activity, 1);
        // The index entry goes along with the file.
        assertFalse(new JSONObject(FileHelper.getInstance().readJsonDashboardFile()).has("v1"));
        assertTrue(text(list.getChildAt(0), R.id.tv_file_path).endsWith("newer.mp4"));

        // The row's own menu deletes it too.
        list.getChildAt(0).findViewById(R.id.btn_more).performClick();
        // The popup's delete item is run directly by its id.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_delete, 0);
        awaitDeletedUntold(newer, list);
        waitForRows(activity, 0);
    }

    @Test
    public void screenshotsListOpensEditor() throws Exception {
        String pictures = Environment.DIRECTORY_PICTURES;
        add(pictures, "i1", "first.png", -1, 3 * 1024, "content://media/external/images/media/1");
        // The one video makes the initial videos tab show a single row before the switch to
        // pictures.
        add(Environment.DIRECTORY_MOVIES, "v1", "clip.mp4", 5000, 10, "content://media/external/video/media/2");
        File newer = add(pictures, "i2", "second.png", -1, 10, "content://media/external/images/media/3");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForRows(activity, 1);
        // Switching to the images tab reloads the list with the two pictures, newest first.
        activity.findViewById(R.id.t_images).performClick();
        TestSupport.idle(0);
        ListView list = waitForRows(activity, 2);
        View row = list.getChildAt(0);
        assertTrue(text(row, R.id.tv_file_path).endsWith("second.png"));
        assertEquals("Res:720X1280", text(row, R.id.tv_resolution));
        // Screenshots are stored with duration -1. Their duration field is INVISIBLE, so it keeps
        // its space in the row.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.tv_duration).getVisibility());
        assertEquals("Size:3 KB", text(list.getChildAt(1), R.id.tv_size));

        row.findViewById(R.id.btn_manage_video).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PhotoEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the file uri, whereas the player received the stored content uri.
        assertEquals(Uri.fromFile(newer), edit.getData());

        // Back from a saved edit, with a shot taken meanwhile: the list reloads, and its adapter changes on the UI
        // thread only.
        add(pictures, "i3", "third.png", -1, 10, "content://media/external/images/media/4");
        // third.png is added before RESULT_OK is delivered, so the reload must find three
        // pictures.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
        Thread loader = ReflectionHelpers.getField(list.getAdapter(), "mThread");
        // Joining the adapter's loader thread makes sure the background load is done. The counts
        // must still agree until idling lets the UI thread apply the new data.
        loader.join();
        assertEquals(list.getCount(), list.getAdapter().getCount());
        TestSupport.idle(0);
        assertEquals(3, list.getCount());
    }

    @Test
    public void stringForTimeShowsHoursOnlyWhenNonzero() {
        // Partial seconds are dropped, so 59999 ms shows as 00:59. Below one hour the form is
        // mm:ss; from 3600000 ms an unpadded hour is added, as in 1:02:05.
        assertEquals("00:00", RecordListAdapter.stringForTime(0));
        assertEquals("00:59", RecordListAdapter.stringForTime(59999));
        assertEquals("01:05", RecordListAdapter.stringForTime(65000));
        assertEquals("59:59", RecordListAdapter.stringForTime(3599000));
        assertEquals("1:00:00", RecordListAdapter.stringForTime(3600000));
        assertEquals("1:02:05", RecordListAdapter.stringForTime(3725000));
    }

    @Test
    public void selectionFollowsListOrder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordListAdapter adapter = new RecordListAdapter(activity);
        assertTrue("an empty list counts as all selected", adapter.isAllSelected());
        RecordedFile[] items = new RecordedFile[3];
        for (int i = 0; i < 3; i++) {
            items[i] = new RecordedFile(new File(app.getFilesDir(), i + ".png"), -1, "", "");
        }
        adapter.addAll(Arrays.asList(items));

        // Toggled in the order 2 then 0, but getSelected returns them in list order, [0, 2].
        adapter.toggleSelection(2);
        adapter.toggleSelection(0);
        assertEquals(2, adapter.getSelectedCount());
        assertEquals(Arrays.asList(items[0], items[2]), adapter.getSelected());
        adapter.toggleSelection(2);
        assertEquals(Arrays.asList(items[0]), adapter.getSelected());
        assertFalse(adapter.isAllSelected());
        adapter.toggleSelection(1);
        adapter.toggleSelection(2);
        // With items 0, 1 and 2 all selected, the adapter reports all selected.
        assertTrue(adapter.isAllSelected());
        // After removeSelection the count is 0, and the non-empty list is no longer all selected,
        // unlike the empty adapter earlier.
        adapter.removeSelection();
        assertEquals(0, adapter.getSelectedCount());
        assertFalse(adapter.isAllSelected());
    }
}
