/*
 * Offers countdown lengths of 1 to 9 seconds in a spinner. The item at a position is its number of
 * seconds, and getSelectedPosition maps seconds back to a position.
 */
package incredible.apps.screen.recorder.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import incredible.apps.screen.recorder.R;

public final class CountDownAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    public CountDownAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return 9;
    }

    @Override
    public Integer getItem(int position) {
        // Position 0 is 1 second and position 8 is 9 seconds.
        return position + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, @NonNull ViewGroup viewGroup) {
        TextView v = (TextView) view;
        if (v == null) {
            v = (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, viewGroup, false);
        }
        // Only the first row, 1 second, uses the singular unit string; every other row uses the
        // plural one.
        if (i == 0) {
            v.setText(getItem(i) + " " + v.getResources().getString(R.string.time_sec));
        } else {
            v.setText(getItem(i) + " " + v.getResources().getString(R.string.time_secs));
        }
        return v;
    }

    /**
     * The inverse of getItem: 5 seconds gives position 4. Values outside 1 to 9 are not clamped,
     * so they give positions outside 0 to 8.
     */
    public static int getSelectedPosition(int seconds) {
        return (seconds - 1);
    }

}
