package incredible.apps.screen.recorder.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Watermark preview: a logo image above a text, centred in a vertical column. The logo width is
 * a fraction of this view's width and its height follows the image's aspect ratio.
 */
public class WaterMarkView extends LinearLayout {

    private final ImageView imageView;
    private final TextView textView;
    /**
     * Fraction of the view width given to the logo. The default of 1 makes it full width.
     */
    private float imageWidth = 1f;

    public WaterMarkView(Context context) {
        this(context, null);
    }

    public WaterMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        imageView = new ImageView(context);
        // With adjustViewBounds the image view's height follows the bitmap's aspect ratio for the
        // width it is given.
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The logo takes the height the text leaves, so the text always shows.
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set before super.onMeasure so the child is measured with the new width. For example,
        // width 400 and fraction 0.5 give 200 px.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Without a known width (unspecified), the image keeps its own size.
        imageView.getLayoutParams().width = width > 0 ? (int) (width * imageWidth) : ViewGroup.LayoutParams.WRAP_CONTENT;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setTextVisible(boolean visible) {
        textView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextBackgroundColor(int color) {
        textView.setBackgroundColor(color);
    }

    public void setTextSize(int unit, float size) {
        textView.setTextSize(unit, size);
    }

    public void setTypeface(Typeface typeface) {
        textView.setTypeface(typeface);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    /**
     * 1.0 is normal spacing; 1.2 adds 0.2 em between letters.
     */
    public void setTextSpacing(float spacing) {
        // TextView letter spacing is in em, where 0 means normal, so 1.0 maps to 0.
        textView.setLetterSpacing(spacing - 1f);
    }

    public void setTextAlpha(float alpha) {
        textView.setAlpha(alpha);
    }

    public void setImageVisible(boolean visible) {
        imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Fraction of this view's width, e.g. 0.5 makes the logo half as wide as the view.
     */
    public void setImageWidth(float fraction) {
        imageWidth = fraction;
        // onMeasure reads the fraction, so a new layout pass is needed.
        requestLayout();
    }

    public void setImageAlpha(float alpha) {
        imageView.setAlpha(alpha);
    }

    public void loadFile(File file) {
        // BitmapFactory returns null for a file it cannot decode, and that clears the image.
        imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }
}
