/*
 * Fills a spinner with the colour effects supported by the first camera that CameraManager lists.
 * The constructor reads the effect codes once into an array. getCount limits how many rows are
 * shown, getItem turns the code at a position into a string resource, and getView writes that
 * resource into a reused or newly inflated dropdown row.
 */
package incredible.apps.screen.recorder.adapter;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import incredible.apps.screen.recorder.R;

/**
 * Spinner adapter for camera colour effects; each row is labelled by the effect code the device
 * reports at that position.
 */
public final class CameraEffectAdapter extends BaseAdapter {

    /**
     * Effect codes in the order the device reports them. A spinner position indexes into this
     * array and is not itself an effect code.
     */
    private final int[] effects;
    private final LayoutInflater inflater;

    public CameraEffectAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        effects = getCameraEffectList(context);
    }

    /**
     * Only the first id from getCameraIdList is queried. Any exception is swallowed and the empty
     * array is kept, so the spinner then has no rows. One case is a device with no cameras, where
     * index 0 is out of range.
     */
    public int[] getCameraEffectList(Context context) {
        int[] effects = new int[0];
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String cameraId = cameraManager.getCameraIdList()[0];
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            effects = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
        } catch (Exception ex) {
        }

        return effects;
    }

    @Override
    public int getCount() {
        // Capped at 9, the number of effect codes (0 to 8) getItem has labels for.
        return effects.length <= 9 ? effects.length : 9;
    }

    /**
     * Labels follow the effect code at the position; a code past 8 falls back to the normal label.
     */
    @Override
    public Integer getItem(int position) {
        // Example: if the device reports {0, 1, 4}, position 2 holds code 4 and gets the sepia
        // label, while position 0 gets the normal label.
        switch (effects[position]) {
            case 1:
                return R.string.camera_ef_mono;
            case 2:
                return R.string.camera_ef_negative;
            case 3:
                return R.string.camera_ef_solarize;
            case 4:
                return R.string.camera_ef_sepia;
            case 5:
                return R.string.camera_ef_posterize;
            case 6:
                return R.string.camera_ef_whiteboard;
            case 7:
                return R.string.camera_ef_blackboard;
            case 8:
                return R.string.camera_ef_aqua;
            case 0:
            default:
                return R.string.camera_ef_normal;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, @NonNull ViewGroup viewGroup) {
        // The spinner passes back a row for reuse when it has one. Otherwise a platform dropdown
        // row is inflated and not attached to viewGroup, because the spinner attaches it itself.
        TextView v = (TextView) view;
        if (v == null) {
            v = (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, viewGroup, false);
        }
        // getItem returns a resource id, so this unboxes to the int overload of setText, which
        // looks the string up rather than printing the number.
        v.setText(getItem(i));
        return v;
    }

}
