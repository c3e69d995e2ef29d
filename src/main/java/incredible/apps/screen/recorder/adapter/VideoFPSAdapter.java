/*
 * Backs a dropdown of six fixed frame rates: getItem maps each position to a rate, getView shows
 * it as text such as "30 FPS", and the static getSelectedPosition maps a stored rate back to its
 * row so a saved setting can preselect it. The two switches must stay in step, so adding a rate
 * means changing getCount, getItem and getSelectedPosition together.
 */
package incredible.apps.screen.recorder.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public final class VideoFPSAdapter extends BaseAdapter {
    private final LayoutInflater inflater;

    public VideoFPSAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return 6;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Integer getItem(int position) {
        switch (position) {
            case 0:
                return 60;
            case 1:
                return 50;
            case 2:
                return 48;
            case 3:
                return 30;
            case 4:
                return 25;
            case 5:
                return 24;
        }
        // Only positions outside 0 to 5 reach this, and they fall back to 25.
        return 25;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled convertView is reused; the cast relies on the inflated system row being a
        // TextView.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        view.setText(getItem(position) + " FPS");
        return view;
    }

    public static int getSelectedPosition(int fps) {
        switch (fps) {
            case 60:
                return 0;
            case 50:
                return 1;
            case 48:
                return 2;
            case 30:
                return 3;
            case 25:
                return 4;
            case 24:
                return 5;
        }
        // An unlisted rate selects position 3, the 30 FPS row, not the 25 that getItem falls back
        // to.
        return 3;
    }
}
