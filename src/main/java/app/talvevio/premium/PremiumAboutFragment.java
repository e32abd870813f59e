/*
 * Dialog fragment that only inflates its layout; it holds no state, and the host activity moves
 * the user on from it.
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
 * First premium screen: lists what premium gives. PremiumActivity's FAB and the OK of its discount
 * snackbar lead on to the plans.
 */
public class PremiumAboutFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no parent given, the root's layout_ attributes are dropped and the host sizes the
        // view.
        return inflater.inflate(R.layout.fragment_premium_about, null);
    }
}
