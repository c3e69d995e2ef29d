/*
 * Binds the settings screen's camera, watermark, snipping and smart-button controls to the shared
 * Pref singleton. When the view is created, initViews looks up each widget and fills it from Pref.
 * Only then does it attach the switch listener, so loading the initial values does not write them
 * back. After that, each switch flip goes through mChangeListener and each spinner pick goes
 * through mSelectListener. Both write Pref and show or hide the rows that depend on that setting,
 * and turning the smart button on also opens a hint dialog.
 */
package incredible.apps.screen.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import incredible.apps.screen.recorder.adapter.CameraEffectAdapter;
import incredible.apps.screen.recorder.adapter.CameraTypeAdapter;
import incredible.apps.screen.recorder.util.Logger;
import incredible.apps.screen.recorder.util.PermissionUtil;
import incredible.apps.screen.recorder.util.Pref;

public class ProFragment extends Fragment {

    private View rootView;
    private TextView tvCamWidth;
    private TextView tvCamOpacity;
    private Spinner cameraEffects;
    private Spinner cameraTypeView;
    private Switch useCameraView;
    private Switch adjuableCameraView;
    private Switch useSnippingView;
    private Switch useSmartView;
    private Switch useWatermarkView;
    private CameraEffectAdapter cameraEffectAdapter;
    private CameraTypeAdapter cameraTypeAdapter;

    /**
     * Returns a new fragment on each call; it carries no arguments because every value it shows is
     * read from Pref.
     */
    public static Fragment getInstance() {
        return new ProFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_premium, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so that initViews and both listeners can look up child views; it must be set before
        // initViews runs.
        rootView = view;
        initViews();
    }

    private void initViews() {
        //Cam Width
        tvCamWidth = (TextView) rootView.findViewById(R.id.tv_cam_size);
        tvCamOpacity = (TextView) rootView.findViewById(R.id.tv_cam_opacity);
        tvCamWidth.setText(Pref.getInstance().getCameraSize() + " %");
        // Opacity is divided by 2.55 and truncated to a whole percent, so a stored 255 shows as
        // 100 % and a stored 128 shows as 50 % (50.19 cut down).
        tvCamOpacity.setText((int)(Pref.getInstance().getCameraOpacity() / 2.55f) + " %");

        //Camera Effects
        cameraEffects = (Spinner) rootView.findViewById(R.id.spinner_camera_effect);
        cameraTypeView = (Spinner) rootView.findViewById(R.id.spinner_face_camera);
        useCameraView = (Switch) rootView.findViewById(R.id.switch_use_camera);
        adjuableCameraView = (Switch) rootView.findViewById(R.id.switch_adjust_camera);
        useSnippingView = (Switch) rootView.findViewById(R.id.switch_snipping);
        useSmartView = (Switch) rootView.findViewById(R.id.switch_smartbutton);
        useWatermarkView = (Switch) rootView.findViewById(R.id.switch_watermark);
        // The spinner listener is attached before the setSelection calls below; any selection
        // callback that follows compares with Pref and skips the write when the value is
        // unchanged.
        cameraEffects.setOnItemSelectedListener(mSelectListener);
        cameraTypeView.setOnItemSelectedListener(mSelectListener);
        // The camera switch and the camera-type row both follow canUseCamera.
        boolean hasCamera = Pref.getInstance().canUseCamera(getActivity());
        rootView.findViewById(R.id.depend_lin_camtype).setVisibility(hasCamera ? View.VISIBLE : View.GONE);
        useCameraView.setChecked(hasCamera);
        // The watermark switch is inverted: checked means the watermark is hidden, so it is set
        // from the negated Pref value.
        useWatermarkView.setChecked(!Pref.getInstance().getShowWatermark());
        useSnippingView.setChecked(Pref.getInstance().getUseSnipping());
        useSmartView.setChecked(Pref.getInstance().getIsSmart());
        adjuableCameraView.setChecked(Pref.getInstance().getCameraAdjustable());

        // The two watermark-dependent views are visible only while the switch is unchecked, the
        // same rule mChangeListener applies later.
        getView().findViewById(R.id.depend_view_cwatermark).setVisibility(useWatermarkView.isChecked() ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.view_cwatermark).setVisibility(useWatermarkView.isChecked() ? View.GONE : View.VISIBLE);

        // Change listeners are attached only after every setChecked call above, so filling the
        // switches from Pref does not fire them.
        useCameraView.setOnCheckedChangeListener(mChangeListener);
        adjuableCameraView.setOnCheckedChangeListener(mChangeListener);
        useWatermarkView.setOnCheckedChangeListener(mChangeListener);
        useSnippingView.setOnCheckedChangeListener(mChangeListener);
        useSmartView.setOnCheckedChangeListener(mChangeListener);
        cameraEffectAdapter = new CameraEffectAdapter(getActivity());
        cameraEffects.setAdapter(cameraEffectAdapter);
        // The stored effect value is used directly as the adapter position, so the effect setting
        // and the adapter's item order must agree.
        cameraEffects.setSelection(Pref.getInstance().getCameraEffect());
        cameraTypeAdapter = new CameraTypeAdapter(getActivity());
        cameraTypeView.setAdapter(cameraTypeAdapter);
        // Position 1 of the camera-type adapter means face camera and position 0 the other choice;
        // mSelectListener reads the position back the same way.
        cameraTypeView.setSelection(Pref.getInstance().isFaceCamera()? 1 : 0);

    }

    /**
     * Shared by both spinners, which are told apart by the view id; each branch writes Pref only
     * when the picked value differs from the stored one.
     */
    private AdapterView.OnItemSelectedListener mSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()){
                case R.id.spinner_camera_effect:
                    if(position != Pref.getInstance().getCameraEffect()) {
                        Logger.d("Camera Effect changing to %s second", position);
                        Pref.getInstance().setCameraEffect(position);
                    }
                    break;
                case R.id.spinner_face_camera:
                    // Any position other than 1 counts as not face camera.
                    boolean faceCamera = position == 1;
                    if(faceCamera != Pref.getInstance().isFaceCamera()) {
                        Pref.getInstance().setFaceCamera(faceCamera);
                    }
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * One listener serves all switches and branches on the button id; each branch saves the new
     * state to Pref, updates dependent views where there are any, and logs.
     */
    private CompoundButton.OnCheckedChangeListener mChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(buttonView.getId() == R.id.switch_show_countdown) {
                Pref.getInstance().setShowCountdown(isChecked);
                Logger.d("Hide show countdown changing to %s", isChecked);
                rootView.findViewById(R.id.depend_lin_timer).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.depend_view_timer).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            } else if(buttonView.getId() == R.id.switch_adjust_camera) {
                Pref.getInstance().setCameraAdjustable(isChecked);
                Logger.d("Recording Camera Adjustable preference changing to %s", isChecked);
            } else if(buttonView.getId() == R.id.switch_watermark) {
                // Stored inverted: checking the switch turns the watermark off and hides its
                // dependent views.
                Pref.getInstance().setShowWatermark(!isChecked);
                Logger.d("Recording Show Watermark preference changing to %s", isChecked);
                getView().findViewById(R.id.depend_view_cwatermark).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                getView().findViewById(R.id.view_cwatermark).setVisibility(isChecked ? View.GONE : View.VISIBLE);
            } else if(buttonView.getId() == R.id.switch_smartbutton) {
                Pref.getInstance().setSmartView(isChecked);
                // The hint dialog appears only when the smart button is turned on, not when it is
                // turned off.
                if(isChecked) {
                    showSmartAlert(getActivity());
                }
                Logger.d("Recording Smart button to %s", isChecked);
            } else if(buttonView.getId() == R.id.switch_snipping) {
                Pref.getInstance().setUseSnipping(isChecked);
                Logger.d("Recording Show Watermark preference changing to %s", isChecked);
            }
            else if(buttonView.getId() == R.id.switch_use_camera) {
                // Turning the camera on without camera permission reverts the switch.
                // setChecked(false) re-enters this listener with isChecked false, which takes the
                // else branch, saves false and hides the camera-type row. So this path never saves
                // true without the permission.
                if(isChecked && !PermissionUtil.hasCameraPermission(getActivity())) {
                    buttonView.setChecked(false);
                    Toast.makeText(getActivity(), "You must allow CAMERA Permission first", Toast.LENGTH_SHORT).show();
                } else {
                    Pref.getInstance().setUseCamera(isChecked);
                    // The camera-type row is shown only while camera use is on, matching the rule
                    // in initViews.
                    rootView.findViewById(R.id.depend_lin_camtype).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
                Logger.d("Recording useCamera preference changing to %s", isChecked);
            }
        }
    };

    /**
     * Shows a hint dialog built from the smart-button layout; the positive button has a null
     * listener, so pressing it only dismisses the dialog.
     */
    private void showSmartAlert(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_hint_smartbutton, null);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.alert_title_smartbutton)
                .setView(dialogView)
                .setPositiveButton(R.string.alert_btn_gotit, null)
                .create()
                .show();
    }
}
