// Stand-in for the ChiralCode Android Color Picker library (com.chiralcode.colorpicker), which no
// registry serves: a dialog with red, green, blue (and optionally alpha) SeekBars and a preview swatch.
package com.chiralcode.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Shows one bar per 8-bit channel of initialColor (alpha, red, green, blue) and repaints a preview
 * on each change; OK passes the bars' colour to the listener, and any dismissal calls its
 * onDismiss, with the colour opaque while the alpha bar is hidden.
 */
public class ColorPickerDialog extends AlertDialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);

        void onDismiss();
    }

    private final boolean mShowAlpha;
    private final View mPreview;
    /** Alpha, red, green and blue bars, in that order; the alpha bar is only shown when mShowAlpha. */
    private final SeekBar[] mBars = new SeekBar[4];

    public ColorPickerDialog(Context context, int initialColor, OnColorSelectedListener listener) {
        this(context, initialColor, false, listener);
    }

    public ColorPickerDialog(Context context, int initialColor, boolean showAlpha, final OnColorSelectedListener listener) {
        super(context);
        mShowAlpha = showAlpha;
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        mPreview = new View(context);
        layout.addView(mPreview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad * 3));
        SeekBar.OnSeekBarChangeListener onChange = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mPreview.setBackgroundColor(getColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        };
        for (int i = 0; i < 4; i++) {
            mBars[i] = new SeekBar(context);
            mBars[i].setMax(255);
            mBars[i].setProgress((initialColor >>> (24 - 8 * i)) & 0xFF);
            mBars[i].setOnSeekBarChangeListener(onChange);
            if (i > 0 || showAlpha) {
                layout.addView(mBars[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        mPreview.setBackgroundColor(getColor());
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onColorSelected(getColor());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss();
            }
        });
    }

    /** The colour the bars show now; opaque when the alpha bar is hidden. */
    private int getColor() {
        int alpha = mShowAlpha ? mBars[0].getProgress() : 0xFF;
        return Color.argb(alpha, mBars[1].getProgress(), mBars[2].getProgress(), mBars[3].getProgress());
    }
}
