/*
 * Offers two choices: continue with a watch the user already has, which opens the prepare-watch
 * screen in AddDeviceActivity, or open an external shop page through an ACTION_VIEW intent to buy
 * one.
 */
package app.talvevio.add;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.talvevio.R;

public class AlreadyHaveOrBuyWatchFragment extends AppCompatDialogFragment {
    /**
     * Defaults to true. showAlreadyHaveOrBuyWatch sets no arguments, so on that path it stays
     * true. When arguments exist but lack the key, getBoolean returns false.
     */
    private boolean isParent = true;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if( getArguments() != null) {
            isParent = getArguments().getBoolean("isParent");
        }
        final View view = inflater.inflate(R.layout.fragment_ihaveorbuy_watch, null);
        final CardView iHaveWatchCard = view.findViewById(R.id.iHaveWatch);
        final CardView purchaseWatchCard = view.findViewById(R.id.purchaseWatch);
        // The cast assumes this fragment is hosted by AddDeviceActivity.
        iHaveWatchCard.setOnClickListener(v -> ((AddDeviceActivity)getActivity()).showPrepareWatchFragment() );
        purchaseWatchCard.setOnClickListener(v -> {
            // Hands the shop URL to whatever app handles ACTION_VIEW, usually a browser.
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://shop.example/watches/"));
            startActivity(intent);
        });
        return view;
    }

    public boolean getIsParent(){
        return isParent;
    }
}
