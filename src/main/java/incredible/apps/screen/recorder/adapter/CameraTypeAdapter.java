/*
 * Offers a two-row spinner that chooses between the rear and the front camera. The position alone
 * carries the choice, and isFaceCamera reads a stored position back as that choice.
 */
package incredible.apps.screen.recorder.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import incredible.apps.screen.recorder.R;

public final class CameraTypeAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    public CameraTypeAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Integer getItem(int position) {
        // Any position other than 0 gets the front-camera label, so position 1 is the face camera,
        // which agrees with isFaceCamera.
        return position == 0 ? R.string.camera_rear : R.string.camera_face;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, @NonNull ViewGroup viewGroup) {
        TextView v = (TextView) view;
        if (v == null) {
            v = (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, viewGroup, false);
        }
        v.setText(getItem(i));
        return v;
    }
    
    /**
     * Only position 1 counts as the face camera; 0 and any other value mean the rear camera.
     */
    public static boolean isFaceCamera(int position) {
        return (position == 1);
    }

}
