/*
 * Shows the upgrade screen as a fragment: getInstance builds a bare instance, and onCreateView
 * inflates fragment_buy_premium for the host to place.
 */
package incredible.apps.screen.recorder;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BuyProFragment extends Fragment {


    public static Fragment getInstance() {
        return new BuyProFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }






    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager, which adds it to
        // container itself.
        return inflater.inflate(R.layout.fragment_buy_premium, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }



}
