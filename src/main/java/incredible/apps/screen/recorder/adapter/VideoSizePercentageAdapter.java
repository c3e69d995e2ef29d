/*
 * Backs a dropdown of three scale percentages, 100, 75 and 50, but labels each row with the width
 * and height that ScreenUtil.getRecordingInfo gives for that percentage, such as "WIDTHXHEIGHT".
 * The stored context is kept for that lookup at view time. getSelectedPosition maps a saved
 * percentage back to its row, and its cases must match getItem's.
 */
package incredible.apps.screen.recorder.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import incredible.apps.screen.recorder.util.ScreenUtil;

public final class VideoSizePercentageAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    Context context;

    public VideoSizePercentageAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Integer getItem(int position) {
        switch (position) {
            case 0:
                return 100;
            case 1:
                return 75;
            case 2:
                return 50;
        }
        // Positions outside 0 to 2 fall back to 50, the same value as the last row.
        return 50;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        // Computed again on every getView call rather than cached per row.
        ScreenUtil.RecordingInfo videoInfo = ScreenUtil.getRecordingInfo(context, getItem(position));

        view.setText(videoInfo.width + "X" + videoInfo.height);
        return view;
    }

    public static int getSelectedPosition(int percentage) {
        switch (percentage) {
            case 100:
                return 0;
            case 75:
                return 1;
            case 50:
                return 2;
        }
        // An unknown percentage selects the 50% row, matching getItem's fallback.
        return 2;
    }
}
