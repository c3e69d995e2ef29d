package incredible.apps.screen.recorder;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shown while storage, microphone or overlay permission is missing. Its button calls
 * MainActivity.onAllowPermissionClick through android:onClick.
 */
public class PermissionFragment extends Fragment {

    /**
     * Returns a new fragment on every call, with no arguments; no instance is shared between
     * callers.
     */
    public static Fragment getInstance() {
        return new PermissionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_permission, container, false);
    }
}
