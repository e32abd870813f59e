package app.talvevio.add;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.talvevio.R;

/**
 * Explains what the invitation of a parent or a child does; the activity's FAB goes on to the
 * invitation code.
 */
public class AddUserFragment extends AppCompatDialogFragment {
    private boolean isParent = true;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            isParent = getArguments().getBoolean("isParent");
        }
        View v = inflater.inflate(R.layout.fragment_add_user, null);
        ((TextView) v.findViewById(R.id.aboutInviteText)).setText(
                isParent ? R.string.about_parent_invite : R.string.about_child_invite);
        return v;
    }

    public boolean getIsParent() {
        return isParent;
    }
}
