/*
 * Makes the device payload that KCHttpClient sends as a header and inside purchase bodies: this
 * install's id and the current time, XOR-encoded by XORencryption.
 */
package app.talvevio.tools.security;

import android.content.Context;

import app.talvevio.tools.AppID;

import org.json.JSONException;
import org.json.JSONObject;

public class CryptUtils {

	/**
	 * Payload naming this install and the moment: JSON {id, time} encoded with
	 * {@link XORencryption}, so it holds no ':' (it is stored inside "type:payload:date").
	 */
	public static String genDevPayload(Context ctx) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", AppID.getAppID(ctx));
			// The millisecond time makes each payload differ, even for the same install.
			json.put("time", System.currentTimeMillis());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return XORencryption.encryptPurReqParam(json.toString());
	}
}
