/*
 * Closing screen of the watch setup. It inflates the finish layout and gives its single button the
 * activity's Back behaviour, so leaving the wizard works the same from the button and from the
 * Back key.
 */
package app.talvevio.watchsetup;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.talvevio.R;

/**
 * End of the wizard. It sits on an empty back stack, so the button leaves for the map the way
 * Back does.
 */
public class SetupFinishFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setup_finish, null);
        v.findViewById(R.id.toMapButton).setOnClickListener(view -> getActivity().onBackPressed());
        return v;
    }
}
