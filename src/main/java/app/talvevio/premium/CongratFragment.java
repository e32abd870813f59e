/*
 * Dialog fragment whose whole content is one inflated layout; it keeps no state and has no logic,
 * and moving away from it is left to its host.
 */
package app.talvevio.premium;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.talvevio.R;

/**
 * Thank-you screen shown once the server has confirmed a purchase. PremiumActivity's FAB goes back
 * from here.
 */
public class CongratFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with no parent ignores the layout root's own layout_ attributes, so the host
        // decides the view's size.
        return inflater.inflate(R.layout.fragment_congrat, null);
    }
}
