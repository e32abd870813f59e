/*
 * Shows the watch preparation layout with its support prompt hidden. It holds no state and sets no
 * listeners.
 */
package app.talvevio.add;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.talvevio.R;

public class PrepareWatchFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_prepare_watch, null);
        // The support text in this layout is hidden here.
        v.findViewById(R.id.askSupportText).setVisibility(View.GONE);
        return v;
    }
}
