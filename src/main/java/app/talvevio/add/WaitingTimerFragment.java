package app.talvevio.add;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.talvevio.R;
import app.talvevio.prefs.ImportTrayPreferences;

import java.util.Locale;

/**
 * Waiting screen of a pending watch add. Counts down to five minutes after the add request
 * started (argument "extraTime", else the pref lastAddWatchTms); when the time is over the host
 * shows the "watch not added" screen. The countdown runs as long as the view lives, also while
 * the host is paused.
 */
public class WaitingTimerFragment extends AppCompatDialogFragment {
    /**
     * The same limit after which MainActivity treats a pending add as failed.
     */
    private static final long WAIT_MS = 300000;
    private static boolean sWaitingVisible = false;
    private CountDownTimer mTimer;

    /**
     * True while the waiting screen exists, i.e. a watch add is being waited for on screen.
     */
    public static boolean isWaitingVisible() {
        return sWaitingVisible;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_waiting_timer, null);
        final TextView timerText = v.findViewById(R.id.timerText);
        long start = getArguments() != null
                ? getArguments().getLong("extraTime")
                : new ImportTrayPreferences(getActivity()).getLong("lastAddWatchTms", System.currentTimeMillis());
        long left = Math.max(start + WAIT_MS - System.currentTimeMillis(), 0);
        timerText.setText(format(left));
        sWaitingVisible = true;
        mTimer = new CountDownTimer(left, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timerText.setText(format(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                timerText.setText(format(0));
                ((AddDeviceActivity) getActivity()).showWatchNotAddedFragment();
            }
        };
        mTimer.start();
        return v;
    }

    @Override
    public void onDestroyView() {
        mTimer.cancel();
        sWaitingVisible = false;
        super.onDestroyView();
    }

    /** @return the time left as minutes and seconds, such as "4:05" */
    private static String format(long ms) {
        long s = (ms + 999) / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
