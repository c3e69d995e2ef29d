package incredible.apps.screen.recorder;

import android.content.Context;

/**
 * Platform progress dialog that can show a text (e.g. "~1.2 MB/3.4 MB") in place of the
 * "value/max" numbers.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }

    /** Sets the bar's value and shows text instead of the numbers. */
    public void setProgress(int value, String text) {
        // The number format goes through String.format, so a literal % must be doubled.
        setProgressNumberFormat(text == null ? null : text.replace("%", "%%"));
        // Only the label text changes; the bar still fills by value relative to the dialog's max.
        super.setProgress(value);
    }
}
