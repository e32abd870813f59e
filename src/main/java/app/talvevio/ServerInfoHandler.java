/*
 * Receives the reply to the first-start server lookup sent by getMyServer and updates its
 * LoginRegActivity. A readable reply records whether the user is new, shows the form and saves the
 * server address, then starts FCM registration when Play services are present and sends a quick
 * location when location access is granted. A malformed reply only shows a snackbar, and any
 * network failure shows an error page whose retry button repeats the lookup through the permission
 * dispatcher.
 */
package app.talvevio;

import app.talvevio.kcgcm.FcmRegistrationService;
import app.talvevio.location.LocationUtils;
import app.talvevio.tools.Permissions;
import app.talvevio.ui.MySnackbar;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the initial server info request
 */
class ServerInfoHandler extends JsonHttpResponseHandler {

	final LoginRegActivity activity;

	ServerInfoHandler(LoginRegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		// Read JSon response from server
		int status;
		String server = "";
		try {
			status = response.getInt("status");
			// Set before "server" is read, so this flag is updated even when that key is missing.
			activity.isNewUser = (status == 0); // 0 for a new user
			server = response.getString("server");
		} catch (JSONException e) {
			String mergeError = activity.getString(R.string.error) + ", " + e.getLocalizedMessage();
			MySnackbar.getShortColorSnack(activity.getApplicationContext(), activity.coordinatorLayout, mergeError,
					R.color.accent_red).show();
			return;
		}
		activity.showContentPage();
		// Saved only after both keys were read.
		activity.mAppPrefs.put("srvr", server);

		// If Google Play services are available, start FCM registration
		if (activity.checkPlayServices()) {
			FcmRegistrationService.enqueueWork(activity.getApplicationContext());
		}
		// if location permission is allowed, send quick location
		if (Permissions.locationGranted(activity)) {
			LocationUtils.sendQuickLocation(activity);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable,
						  JSONObject errorResponse) {
		// The retry goes through the dispatcher, so permission is checked again before getMyServer
		// runs.
		activity.showCustomErrorPage(activity.getString(R.string.check_internet), activity.getString(R.string.try_again), (v) -> LoginRegActivityPermissionsDispatcher.getMyServerWithPermissionCheck(activity));
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString,
						  Throwable throwable) {
		activity.showCustomErrorPage(activity.getString(R.string.check_internet), activity.getString(R.string.try_again), (v) -> LoginRegActivityPermissionsDispatcher.getMyServerWithPermissionCheck(activity));
	}
}
