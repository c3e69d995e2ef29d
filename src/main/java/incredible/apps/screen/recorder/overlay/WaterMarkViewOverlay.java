/*
 * Shows the recording watermark as a movable overlay window, configured once from Pref when the
 * view is constructed. create keeps a single instance in a static field and returns it until
 * hideView hides it and clears the field. getView hands the configured WaterMarkView to the base
 * class as the window's content.
 */
package incredible.apps.screen.recorder.overlay;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import incredible.apps.screen.recorder.R;
import incredible.apps.screen.recorder.adapter.FontAdapter;
import incredible.apps.screen.recorder.util.Pref;
import incredible.apps.screen.recorder.view.WaterMarkView;

import java.io.File;

public class WaterMarkViewOverlay extends BaseMovableView {

	private static WaterMarkViewOverlay view;

	public static WaterMarkViewOverlay create(Context context) {
		if (view == null) {
			view = new WaterMarkViewOverlay(context);
		}
		return view;
	}

	private WaterMarkView mainView;

	public WaterMarkViewOverlay(Context context) {
		super(context);

		mainView = new WaterMarkView(context);

		// With neither watermark enabled, no content is configured and no window size, position or
		// initView call is made, yet create still caches the instance.
		if (Pref.getInstance().isLogoWatermark() || Pref.getInstance().isTextWatermark()) {
			mainView.setTextVisible(Pref.getInstance().isTextWatermark());
			if (Pref.getInstance().isTextWatermark()) {
				mainView.setText(Pref.getInstance().getWaterText());
				mainView.setTextBackgroundColor(Pref.getInstance().getWaterTextBgColor());
				mainView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Pref.getInstance().getWaterTextSize());
				Typeface tf = FontAdapter.getTypeface(context, Pref.getInstance().getWaterTextFont());
				mainView.setTypeface(tf);
				mainView.setTextColor(Pref.getInstance().getWaterTextColor());
				// Pref stores spacing and opacities as percentages, so a value of 80 becomes 0.8.
				mainView.setTextSpacing(Pref.getInstance().getTextSpacing() * 1.0f / 100);
				mainView.setTextAlpha(Pref.getInstance().getTextOpacity() * 1.0f / 100);
			}

			mainView.setImageVisible(Pref.getInstance().isLogoWatermark());
			if (Pref.getInstance().isLogoWatermark()) {
				mainView.setImageWidth(Pref.getInstance().getWaterLogoSize() * 1.0f / 100);
				mainView.setImageAlpha(Pref.getInstance().getLogoOpacity() * 1.0f / 100);
				File file = Pref.getInstance().getLogoPath();
				if (file != null) {
					mainView.loadFile(file);
				} else {
					mainView.setImageResource(R.drawable.logo_s);
				}
			}

			// Runs whether or not the logo is enabled, so the image width is set even when the
			// image is hidden.
			mainView.setImageWidth(Pref.getInstance().getWaterLogoSize() * 1.0f / 100);

			// The window is a square one quarter of the display height: on a 1920-pixel-tall
			// display it is 480 by 480.
			int width = context.getResources().getDisplayMetrics().heightPixels / 4;
			setWindowSize(width, width);

			// With that 480 width and a navigation bar 126 pixels tall, the position is (-480,
			// -606).
			setWindowPosition(-width, -width-getNavigationBarHeight(context));

			initView();
			setTouchEnable(null);
		}
	}

	public static void hideView() {
		if (view != null) {
			view.hide();
		}
		view = null;
	}

	@Override
	View getView() {
		return mainView;
	}
}
