/*
 * Edits the text and logo watermark settings, keeping each one in the Pref singleton and showing
 * it at once in a WaterMarkView preview. onCreate loads every stored value into the preview, binds
 * the switches, font spinner and colour swatches, and fills the value labels. onViewClicked routes
 * row clicks to colour pickers, a text dialog, an image picker or showAlertDialog, whose integer
 * type selects one of five numeric settings. The preview changes while a slider moves, and Pref is
 * written only when the drag ends. Unless ScreenRecorderApp.isPurchased is set, the switches are
 * disabled, the labels stay unfilled and every click is ignored.
 */
package incredible.apps.screen.recorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.chiralcode.colorpicker.ColorPickerDialog;
import com.chiralcode.colorpicker.ColorPickerDialog.OnColorSelectedListener;

import incredible.apps.filter.utils.PhotoUtils;
import incredible.apps.screen.recorder.adapter.FontAdapter;
import incredible.apps.screen.recorder.util.Logger;
import incredible.apps.screen.recorder.util.Pref;
import incredible.apps.screen.recorder.view.WaterMarkView;

import java.io.File;

public class WatermarkActivity extends ParentActivity {

	private ImageView imageTextBgColor;
	private ImageView imageTextColor;
	private WaterMarkView waterMarkView;
	private Spinner mFontView;
	private FontAdapter mFontAdapter;
	/**
	 * Value labels on the main screen; showAlertDialog updates them alongside its own dialog
	 * label.
	 */
	private TextView tvTextSize;
	private TextView tvLogoSize;
	private TextView tvLogoOpacity;
	private TextView tvTextOpacity;
	private Switch textWaterView;
	private Switch logoWaterView;
	private TextView tvTextSpacing;
	
	/**
	 * Shared by both switches: the button's id decides whether the text or the logo flag is saved
	 * and shown or hidden in the preview.
	 */
	private OnCheckedChangeListener mCheckedChangeListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(buttonView.getId() == R.id.switch_show_textwatermark){
				Pref.getInstance().setTextWatermark(isChecked);
				waterMarkView.setTextVisible(isChecked);
			} else if(buttonView.getId() == R.id.switch_show_logowatermark){
				Pref.getInstance().setLogoWatermark(isChecked);
				waterMarkView.setImageVisible(isChecked);				
			} 
		}
	};
	/**
	 * Copies every stored watermark setting into the preview; it touches only waterMarkView, so it
	 * only needs that view to be found first.
	 */
	private void initPreview() {
		waterMarkView.setTextVisible(Pref.getInstance().isTextWatermark());
		waterMarkView.setText(Pref.getInstance().getWaterText());
		waterMarkView.setTextBackgroundColor(Pref.getInstance().getWaterTextBgColor());
		waterMarkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Pref.getInstance().getWaterTextSize());
		waterMarkView.setTypeface(FontAdapter.getTypeface(this, Pref.getInstance().getWaterTextFont()));
		waterMarkView.setTextColor(Pref.getInstance().getWaterTextColor());
		// Spacing, opacity and logo size are stored as whole percents and passed as fractions: an
		// opacity of 75 becomes 0.75 and a spacing of 130 becomes 1.3.
		waterMarkView.setTextSpacing(Pref.getInstance().getTextSpacing()/ 100f);
		waterMarkView.setTextAlpha(Pref.getInstance().getTextOpacity() / 100f);
		
		waterMarkView.setImageVisible(Pref.getInstance().isLogoWatermark());
		waterMarkView.setImageWidth(Pref.getInstance().getWaterLogoSize() / 100f);
		waterMarkView.setImageAlpha(Pref.getInstance().getLogoOpacity() / 100f);

		// With no saved logo path, the bundled logo is shown instead.
		File file = Pref.getInstance().getLogoPath();
		if(file != null){
			waterMarkView.loadFile(file);
		} else {
			waterMarkView.setImageResource(R.drawable.logo_s);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == android.R.id.home){
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watermark);

		waterMarkView = (WaterMarkView)findViewById(R.id.watermark);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		initPreview();

		textWaterView = (Switch) findViewById(R.id.switch_show_textwatermark);
		logoWaterView = (Switch) findViewById(R.id.switch_show_logowatermark);
		mFontView = (Spinner) findViewById(R.id.spinner_text_font);
		imageTextColor = (ImageView) findViewById(R.id.im_text_color);
		imageTextBgColor = (ImageView) findViewById(R.id.im_text_bgcolor);
		tvTextSize = (TextView) findViewById(R.id.tv_text_size);
		tvLogoSize = (TextView) findViewById(R.id.tv_logo_size);
		tvLogoOpacity = (TextView) findViewById(R.id.tv_logo_opacity);
		tvTextOpacity = (TextView) findViewById(R.id.tv_text_opacity);
		tvTextSpacing = (TextView) findViewById(R.id.tv_text_spacing);
		
		// SRC_ATOP tints the swatch icons with the stored text and background colours.
		imageTextColor.setColorFilter(Pref.getInstance().getWaterTextColor(), PorterDuff.Mode.SRC_ATOP);
		imageTextBgColor.setColorFilter(Pref.getInstance().getWaterTextBgColor(), PorterDuff.Mode.SRC_ATOP);
		mFontAdapter = new FontAdapter(this);
		mFontView.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Comparing with the saved font skips redundant saves, such as when the
				// setSelection call below reports the already stored font.
				String savedFont = Pref.getInstance().getWaterTextFont();
				String selectedFont = mFontAdapter.getItem(position);
				if(!selectedFont.equals(savedFont)){
					Logger.d("Text Font changing to %s ", selectedFont);
					Pref.getInstance().setWaterTextFont(selectedFont);
					waterMarkView.setTypeface(FontAdapter.getTypeface(WatermarkActivity.this, selectedFont));
				}				
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		mFontView.setAdapter(mFontAdapter);
		// Selects the stored font only after the adapter is attached, so the position refers to
		// its items.
		mFontView.setSelection(mFontAdapter.getSelectedPosition(Pref.getInstance().getWaterTextFont()));
		// Unpurchased users see the preview but cannot toggle the switches; labels stay as the
		// layout defines them and no listeners are attached.
		if(!ScreenRecorderApp.isPurchased){
			textWaterView.setEnabled(false);
			logoWaterView.setEnabled(false);
			
		} else {
			// Spacing is stored offset by 100, so a stored 130 shows as 30% and 100 as 0%.
			tvTextSpacing.setText((Pref.getInstance().getTextSpacing() - 100) + "%");
			tvTextOpacity.setText(Pref.getInstance().getTextOpacity() + " %");
			tvLogoOpacity.setText(Pref.getInstance().getLogoOpacity() + " %");
			tvTextSize.setText(Pref.getInstance().getWaterTextSize() + "");
			tvLogoSize.setText(Pref.getInstance().getWaterLogoSize() + "%");
			
			textWaterView.setChecked(Pref.getInstance().isTextWatermark());
			logoWaterView.setChecked(Pref.getInstance().isLogoWatermark());
			
			textWaterView.setOnCheckedChangeListener(mCheckedChangeListener);
			logoWaterView.setOnCheckedChangeListener(mCheckedChangeListener);
		}
		
	}
	
	/**
	 * Dispatches by the clicked view's id and returns after the first match; nothing happens
	 * unless the app is purchased.
	 */
	public void onViewClicked(View clickedView){
		if(ScreenRecorderApp.isPurchased){
		if(clickedView.getId() == R.id.view_reset){
			// Clearing the stored path makes later initPreview calls fall back to the bundled logo
			// as well.
			Pref.getInstance().setLogoPath(null);
			waterMarkView.setImageResource(R.drawable.logo_s);
			return;
		} 
		if(clickedView.getId() == R.id.tview_spacing){
			showAlertDialog(4);
			return;
		}
		if(clickedView.getId() == R.id.tview_opacity){
			showAlertDialog(2);
			return;
		}
		if(clickedView.getId() == R.id.view_opacity){
			showAlertDialog(3);
			return;
		} 
		if(clickedView.getId() == R.id.view_size){
			showAlertDialog(0);
			return;
			} 
		if(clickedView.getId() == R.id.view_logo_size){
			showAlertDialog(1);
			return;
		} 
		if(clickedView.getId() == R.id.view_text){
			showTextDialog();
			return;
			} 
		if(clickedView.getId() == R.id.view_logo_image){
			// Request code 12 is matched in onActivityResult to pick up the chosen image.
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),12);
			return;
		} 
		if(clickedView.getId() == R.id.view_textcolor){
			new ColorPickerDialog(this, Pref.getInstance().getWaterTextColor(), 
					new OnColorSelectedListener() {
						
						@Override
						public void onDismiss() { }
						
						@Override
						public void onColorSelected(int selectedColor) {
							Pref.getInstance().setWaterTextColor(selectedColor);
							imageTextColor.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
							waterMarkView.setTextColor(selectedColor);
						}
					}).show();
			return;
			} 
		if(clickedView.getId() == R.id.view_textbg){
			new ColorPickerDialog(this, Pref.getInstance().getWaterTextBgColor(), true, 
					new OnColorSelectedListener() {
						
						@Override
						public void onDismiss() { }
						@Override
						public void onColorSelected(int selectedColor){
							Pref.getInstance().setWaterTextBgColor(selectedColor);
							imageTextBgColor.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
							waterMarkView.setTextBackgroundColor(selectedColor);
						}
					}).show();
			return;
			}
		// Any other row that is a LinearLayout forwards the click to its third child, toggling a
		// Switch or opening a Spinner there.
		if(clickedView instanceof LinearLayout){
			LinearLayout parentView = ((LinearLayout) clickedView);
			if(parentView.getChildCount() > 2){
				View view = parentView.getChildAt(2);
				if(view != null && view instanceof Switch){
					((Switch)view).toggle();
					return;
				} else if (view != null && view instanceof Spinner){
					((Spinner)view).performClick();
					return;
				}
			}
		}
		}
	}

	/**
	 * Edits the watermark text in a dialog prefilled with the stored text.
	 */
	private void showTextDialog() {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(R.string.title_wm_text);
		
		View viewInflate = getLayoutInflater().inflate(R.layout.dialog_edit, null);
		build.setView(viewInflate);
		
		final EditText et = (EditText) viewInflate.findViewById(R.id.et_name);
		et.setText(Pref.getInstance().getWaterText());
		
		build.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = et.getText().toString();
				// Empty text is rejected with a toast and the stored text stays unchanged.
				if(text.length() > 0){
					Pref.getInstance().setWaterText(text);
					waterMarkView.setText(text);
				} else {
					Toast.makeText(getApplicationContext(), R.string.error_msg_textnoblank, Toast.LENGTH_SHORT).show();
				}
			}
		});
		AlertDialog dialog = build.create();
		dialog.show();
	}
	
	@SuppressLint("InflateParams")
	private void showAlertDialog(final int type) {
		final int minValue;
		final int maxValue;
		int preValue = 0;
		int titleId = 0;
		if(type == 0){
			// Text size 10 to 40 is stored as is; the slider holds size minus 10, so a stored 18
			// starts at progress 8.
			preValue = Pref.getInstance().getWaterTextSize() - 10;
			titleId = R.string.alert_title_wm_textsize;
			minValue = 10;
			maxValue = 40;
		} else if(type == 1){
			titleId = R.string.alert_title_wm_logosize;
			preValue = Pref.getInstance().getWaterLogoSize();
			minValue = 1; //img size
			maxValue = 100;
		} else if(type == 2){
			titleId = R.string.alert_title_wm_textopacity;
			minValue = 1; //alpha
			maxValue = 100;
			preValue = Pref.getInstance().getTextOpacity();
		} else if(type == 4) {
			// Spacing is stored as 50 to 150. Subtracting 50 gives progress 0 to 100, and shown
			// values add minValue (-50), so a stored 100 becomes progress 50 and is shown as 0%.
			preValue = Pref.getInstance().getTextSpacing() - 50;
			titleId = R.string.alert_title_wm_textspacing;
			minValue = -50; 
			maxValue = 50;
		} else {
			titleId = R.string.alert_title_wm_logoopacity;
			minValue = 1; //alpha
			maxValue = 100;
			preValue = Pref.getInstance().getLogoOpacity();
		} 
		
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(titleId);
		
		View viewInflate = getLayoutInflater().inflate(R.layout.dialog_seekbar, null);
		build.setView(viewInflate);
		// The OK button only closes the dialog; values are saved in onStopTrackingTouch.
		build.setPositiveButton(R.string.action_ok, null);
		
		SeekBar seekBar = (SeekBar) viewInflate.findViewById(R.id.dl_seek);
		final TextView tvSeek = (TextView) viewInflate.findViewById(R.id.dl_tv_seek);
		// For ranges starting at 1 the slider runs 0 to 99; for text size 0 to 30; for spacing 0
		// to 100.
		int max = maxValue - minValue;
		seekBar.setMax(max); 
		// Only the logo size label uses this: a stored 50 with max 99 gives 5000 / 99 = 50 in
		// integer division.
		int percent = (preValue * 100) / max;

		if (type == 0) {
			tvSeek.setText(String.valueOf(preValue + minValue));
		} else if(type == 4){
			tvSeek.setText((preValue + minValue) + "%");
		} else if(type == 2 || type == 3){
			tvSeek.setText(preValue + " %");
		} else {
			tvSeek.setText(percent + "%");
		}

		seekBar.setProgress(preValue);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(type == 0){
					int textSize = seekBar.getProgress() + minValue; 
					tvTextSize.setText(textSize + "");
					Pref.getInstance().setWaterTextSize(textSize);
				} else if(type == 1){
					Pref.getInstance().setWaterLogoSize(seekBar.getProgress());
					tvLogoSize.setText(seekBar.getProgress() + " %");
				} else if(type == 2) {
					tvTextOpacity.setText(seekBar.getProgress() + " %");
					Pref.getInstance().setTextOpacity(seekBar.getProgress());
				} else if(type == 3) {
					tvLogoOpacity.setText(seekBar.getProgress() + " %");
					Pref.getInstance().setLogoOpacity(seekBar.getProgress());
				} else if(type == 4) {
					int progress = seekBar.getProgress() + minValue;
					tvTextSpacing.setText(progress + " %");
					Pref.getInstance().setTextSpacing(progress + 100);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { 
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (type == 0) {
					// The literal 10 equals this type's minValue.
					tvSeek.setText(String.valueOf(progress + 10));
					waterMarkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, progress + 10);
				} else if(type == 3) {
					tvSeek.setText(progress + " %");
					tvLogoOpacity.setText(progress + " %");
					waterMarkView.setImageAlpha(progress / 100f);
				} else if(type == 2) {
					tvSeek.setText(progress + " %");
					tvTextOpacity.setText(progress + " %");
					waterMarkView.setTextAlpha(progress / 100f);
				} else if(type == 4) {
					// Progress 80 shows as 80 - 50 = 30% and gives a spacing factor of 130 / 100 =
					// 1.3.
					tvSeek.setText((progress + minValue) + " %");
					int textSpacing = progress + minValue + 100;
					tvTextSpacing.setText((progress + minValue) + " %");
					waterMarkView.setTextSpacing(textSpacing / 100f);
				} else {
					// Logo size (type 1) scales progress to a percent of the range: progress 99
					// gives 100% and a width fraction of 1.0.
					int sizePercent = (progress * 100) / (maxValue - minValue);
					tvSeek.setText(sizePercent + "%");
					waterMarkView.setImageWidth(sizePercent / 100f);
				}
			}
		});
		AlertDialog dialog = build.create();
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only the image picker started with code 12, and only when it returned OK.
		if(requestCode == 12 && resultCode == RESULT_OK){
			if(data != null){
				Uri selectedImage = data.getData();
				if(selectedImage != null){
					// The URI is resolved to a local file; the path is stored and shown only if
					// that file exists.
					File logoFile = PhotoUtils.getFileFromUri(this, selectedImage);
					if(logoFile != null && logoFile.exists()){
						Pref.getInstance().setLogoPath(logoFile.getAbsolutePath());
						waterMarkView.loadFile(logoFile);
					}
				}
			}
		}
	}
}
