/*
 * Lets the user choose to add a parent, a child or a watch, and passes each choice to the host,
 * which is cast to AddDeviceActivity. The watch option is hidden on devices without telephony, and
 * in Russian-language locales it opens a different screen. An "animate" argument, consumed on
 * first use, pulses the three buttons one after another.
 */
package app.talvevio.add;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.talvevio.R;

import java.util.Locale;

public class SelectDeviceFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_device, null);

        View parentButton = v.findViewById(R.id.addParent);
        // true opens the parent variant of the add-user screen, false the child variant.
        parentButton.setOnClickListener(view -> {
            ((AddDeviceActivity)getActivity()).showAddUserFragment(true);
        });

        View childButton = v.findViewById(R.id.addChild);
        childButton.setOnClickListener(view -> {
            ((AddDeviceActivity)getActivity()).showAddUserFragment(false);
        });

        View watchButton = v.findViewById(R.id.addWatch);
        watchButton.setOnClickListener(view -> {
            // Only the language code is compared, so a Russian locale in any country takes this
            // branch.
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru"))
                ((AddDeviceActivity) getActivity()).showAlreadyHaveOrBuyWatch();
            else
                ((AddDeviceActivity) getActivity()).showPrepareWatchFragment();
        });

        Context context = getContext();
        if(context != null) {
            // When the device reports no telephony feature, the watch button is hidden.
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                watchButton.setVisibility(View.GONE);
            }
        }

        /**check for Animation needed**/
        if(getArguments() != null) {
            if(getArguments().getBoolean("animate")) {
                // Removing the flag from the arguments stops the pulse from replaying when the
                // view is recreated.
                getArguments().remove("animate");
                // Each button shrinks to 95% over 150 ms, then repeats once in reverse back to
                // full size, so each pulse lasts 300 ms.
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(childButton,
                        PropertyValuesHolder.ofFloat("scaleX", 0.95f),
                        PropertyValuesHolder.ofFloat("scaleY", 0.95f));
                animator.setDuration(150);
                animator.setStartDelay(600);
                animator.setRepeatCount(1);
                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.start();

                animator = ObjectAnimator.ofPropertyValuesHolder(parentButton,
                        PropertyValuesHolder.ofFloat("scaleX", 0.95f),
                        PropertyValuesHolder.ofFloat("scaleY", 0.95f));
                animator.setDuration(150);
                animator.setStartDelay(1000);
                animator.setRepeatCount(1);
                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.start();

                animator = ObjectAnimator.ofPropertyValuesHolder(watchButton,
                        PropertyValuesHolder.ofFloat("scaleX", 0.95f),
                        PropertyValuesHolder.ofFloat("scaleY", 0.95f));
                animator.setDuration(150);
                // Delays of 600, 1000 and 1400 ms space the pulses 400 ms apart: child first, then
                // parent, then watch.
                animator.setStartDelay(1400);//150_1000_OFFSET_400
                animator.setRepeatCount(1);
                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.start();
            }
        }

        return v;
    }
}
