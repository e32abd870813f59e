/*
 * Builds the RequestParams for the server lookup, registration and login calls by pairing field
 * names with values into JSON and sending only its encoded form. Each public method just fixes the
 * field names and their order, then hands the pairs to juggle.
 */
package app.talvevio.tools.security;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request parameters for the server: the fields go as one JSON object, encoded with
 * {@link XORencryption}, in the single parameter "q".
 */
public class ParamsJuggler {

	private static final String PARAM = "q";

	/** Server lookup and /check: this install's id. */
	public static RequestParams juggleGetSrvrParams(String appId) {
		return juggle("id", appId);
	}

	public static RequestParams juggleRegByInviteParams(String appId, String name, String code) {
		return juggle("id", appId, "name", name, "code", code);
	}

	public static RequestParams juggleRegParams(String appId, String name, String mail, String pass, String flag) {
		return juggle("id", appId, "name", name, "email", mail, "pass", pass, "flag", flag);
	}

	public static RequestParams juggleLoginParams(String mail, String pass) {
		return juggle("email", mail, "pass", pass);
	}

	/** @param keysAndValues key, value, key, value... */
	private static RequestParams juggle(String... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				// Entries are read as pairs, so the array length must be even: an odd length
				// throws ArrayIndexOutOfBoundsException on the last key. A null value leaves its
				// key out of the JSON.
				json.put(keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			// Turned into an unchecked exception, so callers need no try block.
			throw new IllegalArgumentException(e);
		}
		RequestParams params = new RequestParams();
		// Only the encoded string is sent; the plain field names never appear in the request.
		params.put(PARAM, XORencryption.encryptPurReqParam(json.toString()));
		return params;
	}
}
