/*
 * Runs a full-screen overlay that counts down, asks its listener to take a screenshot, then shows
 * and shrinks the captured image. Attaching the view calls onStartClicked, which after 100 ms
 * builds the labels in showCountDown. countdown then shows one label per second, and
 * countdownComplete fades the text out. takeScreenShot hides both views and calls
 * listener.onTakeScreenShot. The owner later passes the result to onTaken, which animates it and
 * returns the bitmap through listener.onDone.
 */
package incredible.apps.screen.recorder.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import incredible.apps.screen.recorder.R;
import incredible.apps.screen.recorder.service.interfaces.ScreenShotListener;
import incredible.apps.screen.recorder.util.Logger;
import incredible.apps.screen.recorder.util.Pref;
import incredible.apps.screen.recorder.util.ScreenUtil;

class ScreenShortView extends FrameLayout {
	/**
	 * Milliseconds each countdown label stays before the next one appears.
	 */
	private static final int COUNTDOWN_DELAY = 1000;

	private final ImageView screenshotView;
	private final TextView countdownView;
	private final ScreenShotListener listener;

	static ScreenShortView create(Context context, ScreenShotListener listener) {
		return new ScreenShortView(context, listener);
	}

	/**
	 * Builds parameters for an overlay window of ScreenUtil's alert type. It is laid out over the
	 * whole screen, including the decor areas, and sized to the reported screen width and height.
	 */
	static WindowManager.LayoutParams createLayoutParams(Context context) {
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(ScreenUtil.getAlertType(), WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
				WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | //Nothing should retain focus
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, //Touches pass through the overlay
				PixelFormat.TRANSLUCENT);

		ScreenUtil.ScreenInfo screenInfo = ScreenUtil.getScreenInfo(context);
		layoutParams.width = screenInfo.width;
		layoutParams.height = screenInfo.height;

		return layoutParams;
	}

	private ScreenShortView(Context context, ScreenShotListener listener) {
		super(context);
		this.listener = listener;

		inflate(context, R.layout.screenshot_view, this);
		screenshotView = findViewById(R.id.screenshot_overlay_image);
		countdownView = findViewById(R.id.screenshot_overlay_countdown);

		// Shadow with radius 12 px and offset 2,2 in translucent black (alpha 0x77), so the digits
		// stay readable over any content behind them.
		countdownView.setShadowLayer(12, 2, 2, 0x77000000);
	}

	/**
	 * Shows the bitmap at rect's top-left, or where the view already sits when rect is null. After
	 * 500 ms it shrinks to 40% and fades to 50% over 1000 ms, then hands the same bitmap to
	 * onDone.
	 */
	public void onTaken(Rect rect, final Bitmap bitmap) {
		Logger.d("onTaken");
		screenshotView.setVisibility(VISIBLE);
		if (rect != null) {
			screenshotView.setX(rect.left);
			screenshotView.setY(rect.top);
		}
		screenshotView.setImageBitmap(bitmap);

		screenshotView.animate().setStartDelay(500)
				.scaleX(0.4f).scaleY(0.4f).alpha(0.5f).setDuration(1000)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						listener.onDone(bitmap);
					}
				});
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		//Height follows the status bar inset
		getLayoutParams().height = insets.getSystemWindowInsetTop();
		return insets.consumeSystemWindowInsets();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Adding this view to a window is what starts the countdown sequence.
		onStartClicked();
	}

	public void onStartClicked() {
		countdownView.setVisibility(VISIBLE);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				showCountDown();
			}
		}, 100);
	}

	private void showCountDown() {
		// Count down
		int time = Pref.getInstance().getCountdownTime();
		// Example: a countdown time of 3 gives "3...", "2...", "1...". Each label appears
		// COUNTDOWN_DELAY after the previous one, and the first appears one second after this
		// call.
		final String[] countdown = new String[time];
		for (int i = 0; i < time; i++) {
			countdown[i] = time - i + "...";
		}

		countdown(countdown, 0);
	}

	private void countdown(final String[] countdown, final int seq) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				countdownView.setText(countdown[seq]);
				// The next label is scheduled only after the current one is shown; once the last
				// label is shown, completion runs in the same callback.
				if (seq < countdown.length - 1) {
					countdown(countdown, seq + 1);
				} else {
					countdownComplete();
				}
			}
		}, COUNTDOWN_DELAY);
	}

	private void countdownComplete() {
		countdownView.clearAnimation();
		// The screenshot is requested only when this 1000 ms fade-out ends.
		countdownView.animate()
				.alpha(0.0f)
				.setDuration(1000)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						takeScreenShot();
					}
				});
	}

	protected void takeScreenShot() {
		// Both views are gone before the listener is told to capture.
		countdownView.setVisibility(GONE);
		screenshotView.setVisibility(GONE);

		listener.onTakeScreenShot();
	}
}
