package app.talvevio.add;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.talvevio.MainActivity;
import app.talvevio.R;

/**
 * Shown when the watch did not connect in time: the preparation list tells what to check, and the
 * support prompt (hidden on the preparation step) opens the support chat on the map.
 */
public class WatchNotAddedFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_prepare_watch, null);
        v.findViewById(R.id.askSupportText).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("openSupportChat", true);
            startActivity(intent);
            getActivity().finish();
        });
        return v;
    }
}
