/*
 * Lists one kind of saved media, screenshots or recordings, through RecordListAdapter and manages
 * multi-select with a contextual action mode. Item events come in through the public
 * onItemLongClick and onItemEditClick. A long click toggles an item's selection, and
 * onListItemSelect starts the action mode on the first selection and finishes it when none remain.
 * The mode's menu either shares the selected items or deletes them after a confirmation dialog,
 * and its teardown clears the selection and mActionMode. Editing opens the trimmer or the photo
 * editor and reloads the list when that activity returns OK.
 */
package incredible.apps.screen.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import incredible.apps.screen.recorder.adapter.RecordListAdapter;
import incredible.apps.screen.recorder.db.FileHelper;
import incredible.apps.screen.recorder.edit.PhotoEditActivity;

public class RecordListFragment extends Fragment {
    /**
     * -1 means no type; onViewCreated replaces it with the "type" argument.
     */
    private int mType = -1;
    /**
     * Non-null only while the selection action mode is open; onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode mActionMode;
    private RecordListAdapter mAdapter;
    private ListView mListView;

    /**
     * The type travels in the arguments bundle under "type" so it comes back with the fragment; 0
     * selects screenshots, and any other non-negative value selects recordings.
     */
    public static RecordListFragment getInstance(int type) {
        RecordListFragment fragment = new RecordListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // FileHelper is initialised with the application context here, before onViewCreated asks
        // the adapter to load.
        FileHelper.init(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recordlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mType = getArguments().getInt("type", -1);
        mListView = (ListView) view.findViewById(R.id.list);
        View empty = view.findViewById(R.id.empty_view);
        mAdapter = new RecordListAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(empty);
        // With a negative type nothing is loaded, so the list stays empty and the empty view keeps
        // its layout defaults.
        if (mType < 0) {
            return;
        }

        // type 0 lists screenshots, any other type lists recordings
        ImageView hintImage = (ImageView) empty.findViewById(R.id.im_empty_view);
        hintImage.setImageResource(mType == 0 ? R.drawable.ic_image_white_24dp : R.drawable.ic_video_recording);
        TextView hintText = (TextView) view.findViewById(R.id.tv_empty_view);
        hintText.setText(mType == 0 ? R.string.empty_no_screenshot : R.string.empty_no_recordings);
        mAdapter.load(mType);
    }

    public void onItemLongClick(int position) {
        if (mAdapter == null) {
            return;
        }
        // Toggling may add or remove the item, so onListItemSelect then decides whether the action
        // mode starts, stays or ends.
        mAdapter.toggleSelection(position);
        onListItemSelect();
    }

    public void onItemEditClick(Uri uri, boolean isVideo) {
        if (mAdapter == null) {
            return;
        }
        Intent myIntent = new Intent();
        myIntent.setData(uri);
        if (isVideo) {
            myIntent.setClass(getActivity(), TrimmerActivity.class);
        } else {
            myIntent.setClass(getActivity(), PhotoEditActivity.class);
        }
        // Request code 2 is the value onActivityResult checks before reloading the list after an
        // edit.
        startActivityForResult(myIntent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 2 reloads; any other result or request shows the host's
        // interstitial, which requires the host activity to be MainActivity.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            mAdapter.load(mType);
        }
        else {
            ((MainActivity)getActivity()).showInterstitial();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Finishing the mode triggers onDestroyActionMode, which clears the selection and nulls
        // mActionMode, so no selection survives the fragment stopping.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        super.onStop();
    }

    private void onListItemSelect() {
        if (mAdapter == null) {
            return;
        }
        boolean hasCheckedItems = mAdapter.getSelectedCount() > 0;
        int count = mAdapter.getSelectedCount();
        // Example: the first long click gives count 1 with no mode open, so a mode starts;
        // toggling that item off again gives count 0, and the mode finishes.
        if (hasCheckedItems && mActionMode == null) {
            mActionMode = getActivity().startActionMode(new ActionModeCallback());
            mActionMode.invalidate();
        } else if (!hasCheckedItems && mActionMode != null) {
            mActionMode.finish();
        }

        if (mActionMode != null) {
            // The title is refreshed on every change so it shows the current count, for example "3
            // Selected".
            mActionMode.setTitle(count + " Selected");
        }
    }

    public void onDelete(final ActionMode mode) {
        if (mAdapter == null) {
            return;
        }
        // With nothing selected no dialog is shown.
        if (mAdapter.getSelectedCount() == 0) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.alert_title_delete);
        builder.setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion happens only on Yes; No closes the dialog and leaves the selection and
                // action mode open.
                mAdapter.deleteSeleted();
                if (mode != null) {
                    mode.finish();
                }
            }
        });
        builder.setNegativeButton(R.string.alert_btn_no, null);
        // runOnUiThread runs the show call at once when already on the UI thread and otherwise
        // posts it there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.main_action, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_share:
                    // Share clears the selection and closes the mode straight away, unlike delete,
                    // which waits for the dialog's answer.
                    mAdapter.shareSeleted();
                    mAdapter.removeSelection();
                    mode.finish();
                    return true;
                case R.id.action_delete:
                    onDelete(mode);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends (share, confirmed delete, back, or onStop), so the
            // selection is cleared and the next selection starts a new mode.
            mAdapter.removeSelection();
            mActionMode = null;
        }
    }
}
