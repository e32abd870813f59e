package app.talvevio;

import android.app.Activity;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import app.talvevio.prefs.ImportTrayPreferences;

/**
 * The app lock that the screens extend. With the lock on (pref pflag), a screen that opens the app,
 * or that the user comes back to after more than LOCK_TIMEOUT_MS away from the app, asks for the
 * device credentials; a screen whose credentials are refused finishes.
 */
public class LockActivity extends AppCompatActivity {

	private static final long LOCK_TIMEOUT_MS = 10000;
	private static final String UNLOCK_TAG = "UNLOCK_TAG";
	private static final int REQUEST_CODE_UNLOCK = 7001;

	@Override
	protected void onResume() {
		super.onResume();
		long lastPause = ((CustomApplication) getApplication()).mLastPause;
		boolean away = lastPause == 0 || System.currentTimeMillis() - lastPause > LOCK_TIMEOUT_MS;
		if (away && new ImportTrayPreferences(this).getBoolean("pflag", false)
				&& getFragmentManager().findFragmentByTag(UNLOCK_TAG) == null) {
			KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			Intent intent = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || keyguard == null)
					? null : keyguard.createConfirmDeviceCredentialIntent(getString(R.string.app_name), null);
			if (intent != null) {
				UnlockFragment fragment = new UnlockFragment();
				Bundle args = new Bundle();
				args.putParcelable("intent", intent);
				fragment.setArguments(args);
				getFragmentManager().beginTransaction().add(fragment, UNLOCK_TAG).commit();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		((CustomApplication) getApplication()).mLastPause = System.currentTimeMillis();
	}

	/**
	 * Asks for the credentials. Its result comes to the fragment itself, so a screen's own
	 * onActivityResult does not have to pass it on.
	 */
	public static class UnlockFragment extends Fragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (savedInstanceState == null) {
				startActivityForResult((Intent) getArguments().getParcelable("intent"), REQUEST_CODE_UNLOCK);
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			Activity activity = getActivity();
			if (resultCode == Activity.RESULT_OK) {
				((CustomApplication) activity.getApplication()).mLastPause = System.currentTimeMillis();
				getFragmentManager().beginTransaction().remove(this).commit();
			} else {
				activity.finish();
			}
		}
	}
}
