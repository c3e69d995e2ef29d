/*
 * Offers video bit-rate choices in a spinner: position 0 is Auto, and positions 1 to 8 run from 12
 * down to 1 Mbps. getItem gives the Mbps value as text, and getSelectedPosition maps a stored
 * integer back to a row.
 */
package incredible.apps.screen.recorder.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public final class VideoBitRateAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    public VideoBitRateAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return 9;
    }

    @Override
    public String getItem(int position) {
        switch (position) {
            case 1:
                return "12";
            case 2:
                return "8";
            case 3:
                return "7.5";
            case 4:
                return "5";
            case 5:
                return "4";
            case 6:
                return "2.5";
            case 7:
                return "1.5";
            case 8:
                return "1";
            case 0:
                // Position 0 gives -1 as its value, and getView labels that row Auto instead of
                // showing the number.
                return "-1";
            default:
                return "1";
        }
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

        // Row 0 is drawn as the fixed word Auto; every other row shows its getItem value followed
        // by the unit.
        if (i == 0) {
            v.setText("Auto");
        } else {
            v.setText(getItem(i) + " Mbps");
        }

        return v;
    }

    /**
     * Each stored value is ten times the Mbps label of its row, so 75 maps to row 3, which shows
     * 7.5 Mbps. Any value not listed, such as -1, selects row 0, Auto.
     */
    public static int getSelectedPosition(int bitRate) {
        switch (bitRate) {
            case 120:
                return 1;
            case 80:
                return 2;
            case 75:
                return 3;
            case 50:
                return 4;
            case 40:
                return 5;
            case 25:
                return 6;
            case 15:
                return 7;
            case 10:
                return 8;
            default:
                return 0;
        }
    }

}
