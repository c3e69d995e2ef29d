/*
 * Backs the list of saved screenshots or recordings and adds a selection mode for sharing and
 * deleting many at once. load reads image or video entries from FileHelper on a worker thread and
 * swaps them into mList on the UI thread. getView binds each row and sends clicks to the owning
 * RecordListFragment, the in-app player or an external viewer. Selection is stored by position in
 * a SparseBooleanArray beside mCanSelecable, which switches rows between check boxes and edit/more
 * buttons. Deletes run on BackgroundExecutor, and the deleted entries are removed from mList
 * through UiThreadExecutor.
 */
package incredible.apps.screen.recorder.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import incredible.apps.screen.recorder.R;
import incredible.apps.screen.recorder.RecordListFragment;
import incredible.apps.screen.recorder.VideoPlayerActivity;
import incredible.apps.screen.recorder.db.FileHelper;
import incredible.apps.screen.recorder.db.RecordedFile;
import incredible.apps.screen.recorder.util.Logger;
import incredible.apps.screen.recorder.vtrim.BackgroundExecutor;
import incredible.apps.screen.recorder.vtrim.UiThreadExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordListAdapter extends BaseAdapter {

    private final List<RecordedFile> mList = new ArrayList<>();
    /**
     * Selection keyed by position in mList. selectView stores only true values and deletes the
     * entry on false, so size() equals the number of selected rows.
     */
    private SparseBooleanArray mSelectedItemsIds;
    private Activity mActivity;
    private LayoutInflater mInflater;
    /**
     * mThread and isLoading together let only one read run at a time; both are reset in the
     * UI-thread callback once the list is replaced.
     */
    private Thread mThread;
    private boolean isLoading = false;
    /**
     * Set by load to the kind of file loaded. A row tap uses it to choose between the player and a
     * viewer, and sharing uses it as the intent type.
     */
    private String mime = "video/*";
    /**
     * When true, rows show a check box and a tap goes to the fragment instead of opening the file.
     */
    private boolean mCanSelecable;
    /**
     * Null when the Activity constructor is used; each fragment callback below is then skipped.
     */
    private RecordListFragment mFragment;

    public RecordListAdapter(Activity activity) {
        this.mActivity = activity;
        this.mInflater = mActivity.getLayoutInflater();
        // FileHelper is set up here so that load can use FileHelper.getInstance() afterwards.
        FileHelper.init(mActivity.getApplicationContext());
        mSelectedItemsIds = new SparseBooleanArray();
    }

    public RecordListAdapter(RecordListFragment fragment) {
        this.mActivity = fragment.getActivity();
        this.mFragment = fragment;
        this.mInflater = mActivity.getLayoutInflater();
        FileHelper.init(mActivity.getApplicationContext());
        mSelectedItemsIds = new SparseBooleanArray();
    }


    /**
     * type 0 loads images and any other value loads videos. A call made while a load is running is
     * dropped, not queued.
     */
    public void load(final int type) {
        if ((mThread != null) && mThread.isAlive()) return;
        if (isLoading) return;
        isLoading = true;
        mime = type == 0 ? "image/*" : "video/*";

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<RecordedFile> list = (type == 0) ?
                        FileHelper.getInstance().getAllImageList() :
                        FileHelper.getInstance().getAllVideoList();
                // The index is read off the UI thread; the list is replaced on it, right before the
                // adapter is notified.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addAll(list);
                        isLoading = false;
                        notifyDataSetChanged();
                        mThread = null;
                    }
                });
            }
        });
        mThread.start();
    }

    /**
     * A position that was never set reads as false, so the first toggle selects it and the second
     * clears it.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void remove(RecordedFile item) {
        mList.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Also leaves selection mode, so rows go back to showing the edit and more buttons.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        mCanSelecable = false;
        notifyDataSetChanged();
    }

    /**
     * Walks every position in mList and keeps the marked ones, so the result follows list order,
     * not the order in which rows were picked.
     */
    public ArrayList<RecordedFile> getSelected() {
        ArrayList<RecordedFile> itemSelected = new ArrayList<>();
        for (int i = 0; i < mList.size(); i++) {
            if (mSelectedItemsIds.get(i)) {
                itemSelected.add(mList.get(i));
            }
        }
        return itemSelected;
    }

    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Marks every current position, which is the same range isAllSelected checks. For an empty
     * list nothing is marked and isAllSelected still returns true.
     */
    public void selectAll() {
        for (int i = 0; i < mList.size(); i++) mSelectedItemsIds.put(i, true);
        notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        for (int i = 0; i < mList.size(); i++) {
            if (!mSelectedItemsIds.get(i)) return false;
        }
        return true;
    }

    /**
     * Replaces the contents rather than appending, and does not notify: load calls
     * notifyDataSetChanged itself right after this.
     */
    public void addAll(List<RecordedFile> list) {
        mList.clear();
        mList.addAll(list);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // ViewHelper keeps the row's child views in the view's tag, so the views are looked up
        // only when a row is first inflated.
        final ViewHelper helper;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_row_item, parent, false);
            helper = new ViewHelper(convertView);
            convertView.setTag(helper);
        } else {
            helper = (ViewHelper) convertView.getTag();
        }
        final RecordedFile item = mList.get(position);

        // Glide loads the thumbnail from the file's path into the row's image view. Binding the
        // request to mActivity ties it to that activity's lifecycle.
        Glide.with(mActivity)
                .fromUri()
                .asBitmap()
                .load(Uri.fromFile(new File(item.getPath())))
                .into(helper.mImageThumb);

        helper.tvFilePath.setText(item.getPath());
        // Duration text is set only for videos; for images the view is made invisible further
        // down, so text left over in a reused row stays hidden.
        if (item.isVideo()) {
            helper.tvDuration.setText(Html.fromHtml("Dur:<b>" + stringForTime(item.getDuration()) + "</b>"));
        }
        helper.tvResolution.setText(Html.fromHtml("Res:<b>" + item.getResolution() + "</b>"));
        helper.tvSize.setText(Html.fromHtml("Size:<b>" + getSize(item.getTotalSize()) + "</b>"));

        helper.videoOverlay.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
        helper.tvDuration.setVisibility(item.isVideo() ? View.VISIBLE : View.INVISIBLE);
        // Both colours are set on every bind because rows are reused: selected rows get light grey
        // and all others white.
        helper.selector.setBackgroundColor(mSelectedItemsIds.get(position) ?
                0xffe2e2e2 : Color.WHITE);

        // In selection mode the check box appears, and the edit and more buttons become INVISIBLE
        // rather than GONE, so they keep their space in the row.
        helper.check.setVisibility(mCanSelecable ? View.VISIBLE : View.GONE);
        helper.viewMore.setVisibility(mCanSelecable ? View.INVISIBLE : View.VISIBLE);
        helper.viewEdit.setVisibility(mCanSelecable ? View.INVISIBLE : View.VISIBLE);
        helper.viewEdit.setImageResource(item.isVideo() ? R.drawable.ic_content_cut_black_24dp :
                R.drawable.ic_mode_edit_black_24dp);

        if (mCanSelecable) {
            // The old listener is removed before setChecked so that restoring this row's state
            // does not fire a listener left over from the row's previous position.
            helper.check.setOnCheckedChangeListener(null);
            helper.check.setChecked(mSelectedItemsIds.get(position));
            helper.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Acts only when the new state differs from the stored mark, then passes this
                    // position to the fragment's onItemLongClick.
                    if (mSelectedItemsIds.get(position) != isChecked) {
                        if (mFragment != null)
                            mFragment.onItemLongClick(position);
                    }
                }
            });
        }

        helper.viewEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFragment != null)
                    mFragment.onItemEditClick(item.getFileUri(), item.isVideo());
            }
        });

        helper.viewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOption(view, item);
            }
        });

        // In selection mode a tap goes to the fragment just as a long press does. Otherwise a
        // video opens in VideoPlayerActivity, and an image opens in any app that handles
        // ACTION_VIEW for its Uri.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCanSelecable) {
                    if (mFragment != null)
                        mFragment.onItemLongClick(position);
                } else {
                    if (mime.startsWith("video")){
                        // Request code 2 is used for both the in-app player and the external
                        // viewer.
                        mActivity.startActivityForResult(new Intent(mActivity, VideoPlayerActivity.class).setData(item.getUri()), 2);
                    } else {
                        // startActivityForResult throws when no app matches; the exception is
                        // swallowed and the tap does nothing.
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, item.getUri());
                            mActivity.startActivityForResult(i, 2);
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        });

        convertView.setLongClickable(true);
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Selection mode is switched on without notifying here, so rows change on the next
                // notifyDataSetChanged. Returning true consumes the press.
                mCanSelecable = true;
                if (mFragment != null) {
                    mFragment.onItemLongClick(position);
                }
                return true;
            }
        });
        return convertView;
    }

    /**
     * Uses integer division at each step: 5,000,000 bytes is 4882 KB, which is over 1000 and so
     * shows as 4 MB; 800,000 bytes shows as 781 KB.
     */
    private String getSize(long totalBytes) {
        long totalKiloBytes = totalBytes / 1024;
        if (totalKiloBytes > 1000) {
            return String.format("%s %s", totalKiloBytes / 1024, mActivity.getString(R.string.megabyte));
        } else {
            return String.format("%s %s", totalKiloBytes, mActivity.getString(R.string.kilobyte));
        }
    }

    /**
     * Switching the mode keeps any existing marks; only removeSelection clears them.
     */
    public void setSelectable(boolean selectable) {
        mCanSelecable = selectable;
        notifyDataSetChanged();
    }

    /**
     * The main menu resource supplies share, delete and open-with. Any other item returns false
     * and is left to the popup's default handling.
     */
    private void showOption(View view, final RecordedFile record) {
        PopupMenu popup = new PopupMenu(mActivity, view);
        popup.inflate(R.menu.main);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_share) {
                    shareItem(record);
                    return true;
                } else if (item.getItemId() == R.id.action_delete) {
                    delete(record);
                    return true;
                } else if (item.getItemId() == R.id.action_open_with) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, record.getUri());
                        mActivity.startActivityForResult(Intent.createChooser(i,
                                mActivity.getString(R.string.action_openwith)), 2);
                    } catch (Exception ignored) {
                    }
                    return true;
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * A single item still goes out as ACTION_SEND_MULTIPLE with a one-element EXTRA_STREAM list,
     * the same form shareSeleted uses. Request code 200 sets it apart from the code 2 used for
     * viewing.
     */
    public void shareItem(RecordedFile item) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType(mime);
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(item.getUri());
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            mActivity.startActivityForResult(Intent.createChooser(shareIntent, mActivity.getString(R.string.share_via)), 200);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends every selected item through a single chooser; with nothing selected the list is empty
     * but the chooser still starts. Any exception is dropped.
     */
    public void shareSeleted() {
        try {
            final List<RecordedFile> items = getSelected();
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType(mime);
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (RecordedFile file : items) {
                uris.add(file.getUri());
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            mActivity.startActivityForResult(Intent.createChooser(shareIntent, mActivity.getString(R.string.share_via)), 200);
        } catch (Exception e) {
        }
    }

    /**
     * Items are taken by position; deletion runs in the background and removes only the items
     * that were actually deleted.
     */
    public void deleteSeleted() {
        // The selection is captured before the background task starts, so changes made to it
        // afterwards do not change what gets deleted.
        final List<RecordedFile> selected = getSelected();
        final ContentResolver contentResolver = mActivity.getContentResolver();

        BackgroundExecutor.execute(new BackgroundExecutor.Task("Delete", 0L, "") {
            @Override
            public void execute() {
                List<RecordedFile> deleted = new ArrayList<>();
                for (RecordedFile item : selected) {
                    try {
                        // Success means the MediaStore delete reports exactly one row; the
                        // FileHelper JSON entry for item.id is then dropped as well. Any other
                        // count leaves the item in the list.
                        if (contentResolver.delete(item.getUri(), null, null) == 1) {
                            FileHelper.getInstance().removeEntryFromJsonFile(item.id);
                            deleted.add(item);
                            Logger.i("Deleted recording.");
                        } else {
                            Logger.e("Error deleting recording.");
                        }
                    } catch (Exception ignore) {
                        // If the resolver throws, the file is deleted directly by path. It counts
                        // as deleted only when File.delete returns true.
                        File file = new File(item.getPath());
                        if (file.exists()) {
                            if (file.delete()) {
                                FileHelper.getInstance().removeEntryFromJsonFile(item.id);
                                deleted.add(item);
                            }
                        }
                    }
                }

                // The list is changed on the UI thread, right before the adapter is notified.
                UiThreadExecutor.runTask("delete", new Runnable() {
                    @Override
                    public void run() {
                        for (RecordedFile file : deleted) {
                            mList.remove(file);
                        }
                        notifyDataSetChanged();
                        // This clears the marks and leaves selection mode. The marks have to go
                        // because removing items shifts the positions they are keyed by.
                        removeSelection();
                    }
                }, 0L);
            }
        });
    }


    /**
     * Single-item delete used by the popup menu, with the same fallback from MediaStore to the
     * file as deleteSeleted.
     */
    private void delete(final RecordedFile item) {
        final ContentResolver contentResolver = mActivity.getContentResolver();
        final Uri mediaStoreUri = item.getUri();
        // Carries the result from the background thread to the UI-thread runnable, because a local
        // boolean cannot be reassigned inside the anonymous classes.
        final AtomicBoolean deleted = new AtomicBoolean();

        BackgroundExecutor.execute(new BackgroundExecutor.Task("Delete", 0L, "") {
            @Override
            public void execute() {
                try {
                    if (contentResolver.delete(mediaStoreUri, null, null) == 1) {
                        FileHelper.getInstance().removeEntryFromJsonFile(item.id);
                        deleted.set(true);
                        Logger.i("Deleted recording.");
                    } else {
                        Logger.e("Error deleting recording.");
                    }
                } catch (Exception ignore) {
                    File file = new File(item.getPath());
                    if (file.exists()) {
                        if (file.delete()) {
                            FileHelper.getInstance().removeEntryFromJsonFile(item.id);
                            deleted.set(true);
                        }
                    }
                }

                // As for a selection, the list is changed on the UI thread.
                UiThreadExecutor.runTask("delete", new Runnable() {
                    @Override
                    public void run() {
                        if (deleted.get()) {
                            mList.remove(item);
                        }
                        notifyDataSetChanged();
                    }
                }, 0L);
            }
        });
    }

    /**
     * Shows mm:ss, or h:mm:ss once the time reaches an hour. Example: 3,725,000 ms is 3725 s,
     * which is 1 h, 2 min and 5 s, giving "1:02:05"; 65,000 ms gives "01:05".
     */
    public static String stringForTime(long timeMs) {
        int totalSeconds = (int) (timeMs / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // A new Formatter is made for each call and closed afterwards, because format() appends to
        // the Formatter's own buffer.
        Formatter formatter = new Formatter();
        String time = hours > 0 ?
                formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() :
                formatter.format("%02d:%02d", minutes, seconds).toString();
        formatter.close();
        return time;
    }

    /**
     * Holds one row's child views, looked up once when the row is inflated and reused whenever the
     * row is reused.
     */
    private static class ViewHelper {
        private ImageView mImageThumb;
        private TextView tvFilePath;
        private TextView tvResolution;
        private TextView tvDuration;
        private TextView tvSize;
        private View viewMore;
        private ImageButton viewEdit;
        private View videoOverlay;
        private View selector;
        private CheckBox check;

        public ViewHelper(View view) {
            mImageThumb = (ImageView) view.findViewById(R.id.thumbnail);
            tvFilePath = (TextView) view.findViewById(R.id.tv_file_path);
            tvResolution = (TextView) view.findViewById(R.id.tv_resolution);
            tvDuration = (TextView) view.findViewById(R.id.tv_duration);
            tvSize = (TextView) view.findViewById(R.id.tv_size);
            viewMore = view.findViewById(R.id.btn_more);
            viewEdit = (ImageButton) view.findViewById(R.id.btn_manage_video);
            videoOverlay = view.findViewById(R.id.video_overlay);
            selector = view.findViewById(R.id.layout_item);
            check = (CheckBox) view.findViewById(R.id.checkbox_choose_item);
        }
    }
}
