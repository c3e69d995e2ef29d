/*
 * Settings screen that mirrors the recorder's stored preferences in switches and spinners and
 * writes the user's changes back to the Pref singleton. Once the layout exists, initViews reads
 * every value from Pref, shows it in its widget and sets dependent rows visible or gone, and
 * attaches the two shared listeners. The listeners then persist each change, and some of them also
 * show or hide dependent rows. Switch listeners are attached only after the stored state is
 * applied, so restoring the screen writes nothing back and shows no dialog.
 */
package incredible.apps.screen.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import incredible.apps.screen.recorder.adapter.CountDownAdapter;
import incredible.apps.screen.recorder.adapter.VideoBitRateAdapter;
import incredible.apps.screen.recorder.adapter.VideoFPSAdapter;
import incredible.apps.screen.recorder.adapter.VideoSizePercentageAdapter;
import incredible.apps.screen.recorder.util.Logger;
import incredible.apps.screen.recorder.util.PermissionUtil;
import incredible.apps.screen.recorder.util.Pref;

public final class SettingFragment extends Fragment {

    private Switch recordAudioView;
    private Switch showTouchesView;
    private Switch recordPauseView;
    private Switch recordingNotificationView;
    private Spinner countdownTimeView;
    private Spinner videoFPSView;
    private Switch showTimerView;
    private Switch showCountdownView;
    private Spinner videoSizePercentageView;
    private Spinner videoBitRateView;
    private Switch useDrawView;
    private Switch showPauseView;
    private Switch recordOffView;
    /**
     * The adapters are kept in fields so mSelectListener can turn a selected position back into
     * the value that position stands for.
     */
    private VideoSizePercentageAdapter videoSizePercentageAdapter;
    private VideoFPSAdapter videoFPSAdapter;
    private VideoBitRateAdapter videoBitRateAdapter;
    private CountDownAdapter countDownAdapter;

    public static Fragment getInstance() {
        return new SettingFragment();
    }

    public SettingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews finds everything through getView(), which returns the inflated layout only
        // from this point on, so it can't be called from onCreate.
        initViews();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    private void initViews() {
        videoBitRateView = (Spinner) getView().findViewById(R.id.spinner_video_bit_rate);
        videoFPSView = (Spinner) getView().findViewById(R.id.spinner_video_frame_rate);
        countdownTimeView = (Spinner) getView().findViewById(R.id.spinner_countdown_time);
        videoSizePercentageView = (Spinner) getView().findViewById(R.id.spinner_video_size_percentage);
        recordOffView = (Switch) getView().findViewById(R.id.switch_stop_record);
        showTimerView = (Switch) getView().findViewById(R.id.switch_show_timer);
        showCountdownView = (Switch) getView().findViewById(R.id.switch_show_countdown);
        recordingNotificationView = (Switch) getView().findViewById(R.id.switch_recording_notification);
        showTouchesView = (Switch) getView().findViewById(R.id.switch_show_touches);
        recordAudioView = (Switch) getView().findViewById(R.id.switch_record_audio);
        recordPauseView = (Switch) getView().findViewById(R.id.switch_record_pause);
        showPauseView = (Switch) getView().findViewById(R.id.switch_show_pausedot);
        useDrawView = (Switch) getView().findViewById(R.id.switch_overdraw);


        // Spinner listeners go on before the adapters and selections are set, so the callback for
        // the initial selection reaches them; each case in mSelectListener ignores a value equal
        // to what Pref already holds, so that echo writes nothing.
        countdownTimeView.setOnItemSelectedListener(mSelectListener);
        videoFPSView.setOnItemSelectedListener(mSelectListener);
        videoBitRateView.setOnItemSelectedListener(mSelectListener);
        videoSizePercentageView.setOnItemSelectedListener(mSelectListener);


        showTimerView.setChecked(Pref.getInstance().getCanShowTimer());
        showTouchesView.setChecked(Pref.getInstance().getShowTouch());
        recordingNotificationView.setChecked(Pref.getInstance().getRecordingNotification());
        recordAudioView.setChecked(Pref.getInstance().isRecordAudio());
        recordPauseView.setChecked(Pref.getInstance().getPauseResumeRecord());
        recordOffView.setChecked(Pref.getInstance().getStopOnLock());
        showPauseView.setChecked(Pref.getInstance().getShowPauseDotRecord());

        // The draw switch also controls the brush-colour row and its divider, so both rows start
        // in the same visible or gone state as the stored flag.
        boolean enabled = Pref.getInstance().getDraw();
        useDrawView.setChecked(enabled);
        getView().findViewById(R.id.view_drawcolor).setVisibility(enabled?View.VISIBLE:View.GONE);
        getView().findViewById(R.id.depend_view_drawcolor).setVisibility(enabled?View.VISIBLE:View.GONE);

        // The countdown switch also controls the countdown-time row and its divider, which are
        // shown only while the switch is on.
        enabled = Pref.getInstance().getShowCountdown();
        showCountdownView.setChecked(enabled);
        getView().findViewById(R.id.depend_lin_timer).setVisibility(enabled?View.VISIBLE:View.GONE);
        getView().findViewById(R.id.depend_view_timer).setVisibility(enabled?View.VISIBLE:View.GONE);

        // Listeners are attached only after setChecked has restored every switch, so restoring the
        // state neither writes Pref nor shows the show-touches alert.
        showCountdownView.setOnCheckedChangeListener(mChangeListener);
        recordingNotificationView.setOnCheckedChangeListener(mChangeListener);
        showTouchesView.setOnCheckedChangeListener(mChangeListener);
        recordAudioView.setOnCheckedChangeListener(mChangeListener);
        recordPauseView.setOnCheckedChangeListener(mChangeListener);
        useDrawView.setOnCheckedChangeListener(mChangeListener);
        showTimerView.setOnCheckedChangeListener(mChangeListener);
        showPauseView.setOnCheckedChangeListener(mChangeListener);
        recordOffView.setOnCheckedChangeListener(mChangeListener);


        ((ImageView) getView().findViewById(R.id.image_brushcolor))
                .setColorFilter(Pref.getInstance().getBrushColor(), PorterDuff.Mode.SRC_ATOP);

        // On releases after M the pause rows are removed completely. On M and earlier the
        // pause-indicator row appears only while pause/resume recording is enabled, and
        // mChangeListener keeps it in step afterwards.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            /**
             * Pause options are hidden above Android 6
             */
            getView().findViewById(R.id.view_pause).setVisibility(View.GONE);
            getView().findViewById(R.id.div_view_pause).setVisibility(View.GONE);

        }else{
            getView().findViewById(R.id.view_pause_indicator).setVisibility(Pref.getInstance().getPauseResumeRecord()?View.VISIBLE:View.GONE);
            getView().findViewById(R.id.div_pause_indicator).setVisibility(Pref.getInstance().getPauseResumeRecord()?View.VISIBLE:View.GONE);
        }

        // Each spinner gets a new adapter, and its static getSelectedPosition turns the stored
        // value into a row index. The stored value decides the first selection, not the adapter's
        // first row.
        videoSizePercentageAdapter = new VideoSizePercentageAdapter(getActivity());
        videoSizePercentageView.setAdapter(videoSizePercentageAdapter);
        videoSizePercentageView.setSelection(VideoSizePercentageAdapter
                .getSelectedPosition(Pref.getInstance().getShowVideoSize()));

        videoFPSAdapter = new VideoFPSAdapter(getActivity());
        videoFPSView.setAdapter(videoFPSAdapter);
        videoFPSView.setSelection(VideoFPSAdapter.getSelectedPosition(Pref.getInstance().getVideoFPS()));

        countDownAdapter = new CountDownAdapter(getActivity());
        countdownTimeView.setAdapter(countDownAdapter);
        countdownTimeView.setSelection(CountDownAdapter
                .getSelectedPosition(Pref.getInstance().getCountdownTime()));

        videoBitRateAdapter = new VideoBitRateAdapter(getActivity());
        videoBitRateView.setAdapter(videoBitRateAdapter);
        videoBitRateView.setSelection(VideoBitRateAdapter
                .getSelectedPosition(Pref.getInstance().getVideoBitRate()));
    }

    /**
     * mSelectListener is shared by the spinners and picks its case by the spinner's view id. Each
     * case maps the position to a value and writes Pref only when that value differs from the
     * stored one.
     */
    private AdapterView.OnItemSelectedListener mSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            switch (adapterView.getId()) {
                case R.id.spinner_countdown_time:
                    int time = countDownAdapter.getItem(position);
                    if (time != Pref.getInstance().getCountdownTime()) {
                        Logger.d("Video countdown time changing to %s second", time);
                        Pref.getInstance().setCountdownTime(time);
                    }
                    break;
                case R.id.spinner_video_size_percentage:
                    int percentage = videoSizePercentageAdapter.getItem(position);
                    if (percentage != Pref.getInstance().getShowVideoSize()) {
                        Logger.d("Video size percentage changing to %s%%", percentage);
                        Pref.getInstance().setShowVideoSize(percentage);
                    }
                    break;
                case R.id.spinner_video_frame_rate:
                    int fps = videoFPSAdapter.getItem(position);
                    if (fps != Pref.getInstance().getVideoFPS()) {
                        Logger.d("Video fps changing to %s%%", fps);
                        Pref.getInstance().setVideoFPS(fps);
                    }
                    break;
                case R.id.spinner_video_bit_rate:
                    // The bit-rate adapter supplies text, not numbers. The text is parsed as a
                    // float and multiplied by 10 before storing; for example, an item "2.5" is
                    // stored as 25.
                    int bitRate = (int) (Float.parseFloat(videoBitRateAdapter.getItem(position)) * 10);
                    if (bitRate != Pref.getInstance().getVideoBitRate()) {
                        Logger.d("Video bitrate changing to %s%%", bitRate);
                        Pref.getInstance().setVideoBitRate(bitRate);
                    }
                    break;
                // Here the stored value is the position itself.
                case R.id.spinner_camera_effect:
                    if (position != Pref.getInstance().getCameraEffect()) {
                        Logger.d("Camera Effect changing to %s second", position);
                        Pref.getInstance().setCameraEffect(position);
                    }
                    break;
                case R.id.spinner_face_camera:
                    // Position 1 maps to true and every other position maps to false.
                    boolean faceCamera = position == 1;
                    if (faceCamera != Pref.getInstance().isFaceCamera()) {
                        Pref.getInstance().setFaceCamera(faceCamera);
                    }
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * mChangeListener is shared by every switch and picks its branch by the button's id. Every
     * branch writes the new state to Pref, except a refused audio request. Some branches also
     * update dependent rows or show a dialog, and those branches need getView() to still be
     * attached.
     */
    private CompoundButton.OnCheckedChangeListener mChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Countdown rows appear and disappear together with the switch, the same way initViews
            // set them up.
            if(buttonView.getId() == R.id.switch_show_countdown){
                Pref.getInstance().setShowCountdown(isChecked);
                Logger.d("Hide show countdown changing to %s", isChecked);
                getView().findViewById(R.id.depend_lin_timer).setVisibility(isChecked?View.VISIBLE:View.GONE);
                getView().findViewById(R.id.depend_view_timer).setVisibility(isChecked?View.VISIBLE:View.GONE);
            }else if (buttonView.getId() == R.id.switch_recording_notification) {
                Logger.d("Recording notification preference changing to %s", isChecked);
                Pref.getInstance().setRecordingNotification(isChecked);
            } else if (buttonView.getId() == R.id.switch_show_touches) {
                Logger.d("Show touches preference changing to %s", isChecked);
                // Turning show-touches on only shows an informational dialog; the preference is
                // saved whether or not the dialog is read.
                if (isChecked) {
                    showMarshmallowAlert(getActivity());
                }
                Pref.getInstance().setShowTouch(isChecked);
            } else if (buttonView.getId() == R.id.switch_record_audio) {
                // Without microphone permission the switch is turned back off. That
                // setChecked(false) calls this listener again with false, which stores false, and
                // then this outer call logs true without saving it.
                if (isChecked && !PermissionUtil.hasMicPermission(getActivity())) {
                    buttonView.setChecked(false);
                    Toast.makeText(getActivity(), "You must allow RECORD AUDIO Permission first", Toast.LENGTH_SHORT).show();
                } else {
                    Pref.getInstance().setRecordAudio(isChecked);
                }
                Logger.d("Recording audio preference changing to %s", isChecked);
            } else if (buttonView.getId() == R.id.switch_record_pause) {
                // The pause-indicator row follows this switch, matching the pre-M branch in
                // initViews.
                Pref.getInstance().setPauseResumeRecord(isChecked);
                getView().findViewById(R.id.view_pause_indicator).setVisibility(isChecked?View.VISIBLE:View.GONE);
                getView().findViewById(R.id.div_pause_indicator).setVisibility(isChecked?View.VISIBLE:View.GONE);
                Logger.d("Recording pause/resume preference changing to %s", isChecked);
            } else if (buttonView.getId() == R.id.switch_show_timer) {
                Pref.getInstance().setCanShowTimer(isChecked);
                Logger.d("Recording Show Timer preference changing to %s", isChecked);
            } else if (buttonView.getId() == R.id.switch_overdraw) {
                // Brush-colour rows follow the draw switch, the same way initViews set them up.
                Pref.getInstance().setShowDraw(isChecked);
                getView().findViewById(R.id.view_drawcolor).setVisibility(isChecked?View.VISIBLE:View.GONE);
                getView().findViewById(R.id.depend_view_drawcolor).setVisibility(isChecked?View.VISIBLE:View.GONE);
                Logger.d("Recording Draw preference changing to %s", isChecked);
            } else if (buttonView.getId() == R.id.switch_show_pausedot) {
                Pref.getInstance().setShowPauseDotRecord(isChecked);
                Logger.d("Recording Show Pause Dot preference changing to %s", isChecked);
            } else if (buttonView.getId() == R.id.switch_stop_record) {
                Pref.getInstance().setStopOnLock(isChecked);
                Logger.d("Recording Show Pause Dot preference changing to %s", isChecked);
            }
        }
    };

    /**
     * A dialog that only informs the user: its single button has no handler and just dismisses it.
     */
    private void showMarshmallowAlert(Activity context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.alert_title_write_setting)
                .setMessage(R.string.alert_msg_write_setting)
                .setPositiveButton(R.string.alert_btn_gotit, null)
                .create()
                .show();
    }
}
