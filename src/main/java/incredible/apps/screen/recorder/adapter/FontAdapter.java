/*
 * Lists the font files bundled under the assets folder fonts and previews each one by drawing the
 * watermark text from Pref in that typeface. The file list is read once in the constructor.
 * getView loads typefaces through a static cache shared by all instances, and getSelectedPosition
 * finds the row for a stored font name.
 */
package incredible.apps.screen.recorder.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import incredible.apps.screen.recorder.util.Pref;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FontAdapter extends BaseAdapter {

    private final String text;
    private final LayoutInflater inflater;
    /**
     * This stays an empty list if listing the assets throws, and the spinner then shows no rows.
     */
    private List<String> fonts = new ArrayList<>();
    /**
     * Keyed by asset file name. Because the map is static, a typeface created once is reused by
     * every adapter and by every caller of getTypeface.
     */
    private static Map<String, Typeface> mFontCache = new HashMap<>();

    public FontAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        text = Pref.getInstance().getWaterText();
        try {
            fonts = Arrays.asList(context.getAssets().list("fonts"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return fonts.size();
    }

    @Override
    public String getItem(int position) {
        return fonts.get(position);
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
        v.setText(text);
        v.setTypeface(getTypeface(v.getContext(), getItem(i)));
        return v;
    }

    /**
     * A linear search by exact file name. An unknown or null name falls back to row 0, the first
     * font listed.
     */
    public int getSelectedPosition(String selected) {
        for (int i = 0; i < fonts.size(); i++) {
            if (fonts.get(i).equals(selected))
                return i;
        }
        return 0;
    }

    /**
     * Fonts are loaded from assets as fonts/<name>. If creating one fails, nothing is cached and
     * the platform's normal default typeface is returned, so a later call tries to load that font
     * again.
     */
    public static Typeface getTypeface(Context context, String name) {
        try {
            if (mFontCache.containsKey(name)) {
                return mFontCache.get(name);
            } else {
                Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
                mFontCache.put(name, tf);
                return tf;
            }
        } catch (Exception e) {
            return Typeface.defaultFromStyle(Typeface.NORMAL);
        }
    }

}
