/*
 * Loads the image at the intent's uri into a bitmap and shows it in a holder sized to the bitmap's
 * aspect ratio, with a SnippingView on top. Each rectangle that view reports through
 * onPictureCaptured is blurred by replacing mBitmap with ScreenUtil's blurred copy. The Save menu
 * item compresses mBitmap as JPEG at quality 100 back to the same uri and ends with RESULT_OK. It
 * writes through a FileOutputStream for file: uris and through the content resolver for any other
 * scheme. When the image cannot be decoded, the activity finishes at once.
 */
package incredible.apps.screen.recorder.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import incredible.apps.screen.recorder.MainActivity;
import incredible.apps.screen.recorder.R;
import incredible.apps.screen.recorder.overlay.SnippingView;
import incredible.apps.screen.recorder.util.Logger;
import incredible.apps.screen.recorder.util.ScreenUtil;

/**
 * Shows a screenshot; a rectangle dragged over it is blurred, and Save writes the image back to
 * where it came from as JPEG.
 */
public class PhotoEditActivity extends Activity implements SnippingView.ISnippingListener {

    /**
     * The current edited image, replaced by each successful blur and written out by save().
     */
    private Bitmap mBitmap;
    private ImageView mImageView;
    private SnippingView mSnippingView;
    private FrameLayout mHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            mBitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.e("Cannot open image: " + e);
        }
        // decodeStream returns null for data it cannot decode, and a failed open leaves the field
        // null too, so both cases end the activity before any view uses the bitmap.
        if (mBitmap == null) {
            finish();
            return;
        }
        // The holder always has the bitmap's aspect ratio, so the image (fitXY) and the snipping
        // view above it cover exactly the same area.
        mHolder = new FrameLayout(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Takes the smaller of the two ratios so the whole bitmap fits: a 1080 x 1920
                // bitmap in a 1080 x 1600 area gives min(1.0, 0.833) = 0.833, so the holder
                // measures exactly 900 x 1600.
                float scale = Math.min(MeasureSpec.getSize(widthMeasureSpec) / (float) mBitmap.getWidth(),
                        MeasureSpec.getSize(heightMeasureSpec) / (float) mBitmap.getHeight());
                super.onMeasure(MeasureSpec.makeMeasureSpec(Math.round(mBitmap.getWidth() * scale), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.round(mBitmap.getHeight() * scale), MeasureSpec.EXACTLY));
            }
        };
        mImageView = new ImageView(this);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mImageView.setImageBitmap(mBitmap);
        mHolder.addView(mImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mSnippingView = new SnippingView(this);
        mSnippingView.setListener(this);
        mHolder.addView(mSnippingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(mHolder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }

    @Override
    public void onPictureCaptured(Rect rect) {
        // The drag may go up or left, so the rect is normalised, scaled from view to bitmap
        // pixels and clipped to the bitmap before blurring.
        Rect area = new Rect(rect);
        area.sort();
        // One factor serves both axes because the holder keeps the bitmap's aspect ratio: with the
        // 900 px wide holder above, scale is 1080 / 900 = 1.2, so a view rect (100, 200, 400, 500)
        // becomes (120, 240, 480, 600).
        float scale = mBitmap.getWidth() / (float) mHolder.getWidth();
        area.set(Math.round(area.left * scale), Math.round(area.top * scale),
                Math.round(area.right * scale), Math.round(area.bottom * scale));
        // intersect returns false and leaves the area unchanged when it lies wholly outside the
        // bitmap, so no blur runs then.
        if (area.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight())) {
            Bitmap blurred = ScreenUtil.getBlurBitmap(this, mBitmap, area);
            // A null result from the blur keeps the previous image on screen and in mBitmap.
            if (blurred != null) {
                mBitmap = blurred;
                mImageView.setImageBitmap(mBitmap);
            }
        }
        // The selection is cleared after every capture, blurred or not, so the next drag starts
        // from nothing.
        mSnippingView.reset();
        mSnippingView.invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.edit_action_save, Menu.NONE, R.string.edit_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit_action_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Writes the edited image back to its file or content uri and finishes with RESULT_OK. */
    private void save() {
        Uri uri = getIntent().getData();
        try (OutputStream out = "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath())
                : getContentResolver().openOutputStream(uri)) {
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // RESULT_OK is set only after compress returns; if opening the stream or writing
            // throws, the error is logged and the activity stays open.
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            Logger.e("Cannot save image: " + e);
        }
    }

    @Override
    public void onBackPressed() {
        // Opened from the notification, back brings MainActivity to the top first.
        if (getIntent().hasExtra("edit_from_notification")) {
            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        super.onBackPressed();
    }
}
