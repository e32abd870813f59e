/*
 * Wraps two HTTP clients: a shared AsyncHttpClient for the JSON calls, whose handlers the caller
 * supplies, and a lazily built OkHttpClient used only for the multipart avatar upload. Calls to
 * the user's server build their URL from the stored server address through srvrUrl, so that
 * address must be saved before they are made; the fixed service URLs need no setup. Purchase and
 * account bodies are JSON run through XORencryption before sending. get identifies the install
 * with a payload header and postWatchCmd with a token header.
 */
package app.talvevio.net;

import android.content.Context;

import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;
import app.talvevio.tools.AppID;
import app.talvevio.tools.security.CryptUtils;
import app.talvevio.tools.security.XORencryption;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.UnsupportedEncodingException;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's HTTP calls. Account, SOS, purchase and watch calls go to this user's server (pref
 * "srvr"); the server lookup, version check, watch registration and avatars go to the tracker
 * service, the location by IP to the geo-IP service. Callbacks come on the main thread.
 */
public class KCHttpClient {

	private static final String SERVICE_URL = "https://go.tracker-service.example/";
	private static final String GEO_IP_URL = "https://geoip.example/json/";
	/** Header carrying {@link CryptUtils#genDevPayload}, as for the web app */
	private static final String PAYLOAD_HEADER = "rblrjynhjk";
	private static final String TOKEN_HEADER = "token";

	private static final AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Built on the first avatar upload and reused for every later one.
	 */
	private static OkHttpClient okClient;

	private static String srvrUrl(Context ctx, String path) {
		return SharedPrefsHelper.getMyServer(ctx).replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
	}

	/** GET on the user's server; the install's payload header tells the server which device calls. */
	public static void get(Context ctx, String path, RequestParams params, JsonHttpResponseHandler handler) {
		// The payload is made anew on each call, so its time field differs between requests.
		Header[] headers = {new BasicHeader(PAYLOAD_HEADER, CryptUtils.genDevPayload(ctx))};
		client.get(ctx, srvrUrl(ctx, path), headers, params, handler);
	}

	/** POST of a (usually encoded) body to the user's server */
	public static void post(Context ctx, String path, StringEntity entity, JsonHttpResponseHandler handler) {
		// Unlike get, no header is added here and no content type is passed.
		client.post(ctx, srvrUrl(ctx, path), entity, null, handler);
	}

	/** Looks up the server of this install (params of ParamsJuggler.juggleGetSrvrParams) */
	public static void firstGet(RequestParams params, JsonHttpResponseHandler handler) {
		// This is the call that finds the user's server, so it goes to the fixed service address
		// rather than through srvrUrl.
		client.get(SERVICE_URL + "getserver", params, handler);
	}

	/** Latest app version: {v, t, d} */
	public static void versionGet(RequestParams params, JsonHttpResponseHandler handler) {
		client.get(SERVICE_URL + "version", params, handler);
	}

	/** Approximate location of the caller's IP: {ip, latitude, longitude, country_name, city} */
	public static void getFreeGeoIp(Context ctx, JsonHttpResponseHandler handler) {
		client.get(ctx, GEO_IP_URL, handler);
	}

	public static void postSosData(Context ctx, StringEntity entity, JsonHttpResponseHandler handler) {
		post(ctx, "/sos", entity, handler);
	}

	public static void postPurData(Context ctx, StringEntity entity, JsonHttpResponseHandler handler) {
		post(ctx, "/purchase", entity, handler);
	}

	/** Reports a purchase of this account; status 1 when the server has recorded it. */
	public static void confirmPurchase(Context ctx, TransactionDetails details, JsonHttpResponseHandler handler) {
		ImportTrayPreferences prefs = new ImportTrayPreferences(ctx);
		JSONObject json = new JSONObject();
		try {
			// A missing email or token is sent as an empty string rather than left out.
			json.put("email", prefs.getString("email", ""));
			json.put("token", prefs.getString("token", ""));
			json.put("id", AppID.getAppID(ctx));
			json.put("productid", details.purchaseInfo.purchaseData.productId);
			json.put("orderid", details.purchaseInfo.purchaseData.orderId);
			json.put("purchasetoken", details.purchaseInfo.purchaseData.purchaseToken);
			// purchaseTime is sent as epoch milliseconds.
			json.put("purchasetime", details.purchaseTime.getTime());
			json.put("payload", CryptUtils.genDevPayload(ctx));
			// The whole JSON becomes one XOR-encoded Base64 string, so the body is ASCII; the
			// StringEntity constructor is what may throw UnsupportedEncodingException.
			post(ctx, "/confirm", new StringEntity(XORencryption.encryptPurReqParam(json.toString())), handler);
		} catch (JSONException | UnsupportedEncodingException e) {
			// Either failure reaches the caller as an unchecked exception, and the handler is
			// never called.
			throw new IllegalStateException(e);
		}
	}

	public static void postAddWatchData(Context ctx, String url, StringEntity entity, JsonHttpResponseHandler handler) {
		// The caller supplies the full URL; neither srvrUrl nor any header is applied.
		client.post(ctx, url, entity, null, handler);
	}

	/** A command for a watch ({key, type, timeout, params}), sent with the user's token */
	public static void postWatchCmd(Context ctx, StringEntity entity, AsyncHttpResponseHandler handler) {
		// A missing token goes out as an empty header value.
		Header[] headers = {new BasicHeader(TOKEN_HEADER, new ImportTrayPreferences(ctx).getString("token", ""))};
		client.post(ctx, srvrUrl(ctx, "/watchcmd"), headers, entity, "application/json", handler);
	}

	/** Uploads the avatar of device sid in account oid (multipart: token, oid, sid, avatar). */
	public static void postAvatarData(File file, String token, int oid, int sid, Callback callback) {
		// The file is labelled image/jpeg whatever its actual format.
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("token", token)
				.addFormDataPart("oid", String.valueOf(oid))
				.addFormDataPart("sid", String.valueOf(sid))
				.addFormDataPart("avatar", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file))
				.build();
		if (okClient == null) {
			okClient = new OkHttpClient();
		}
		// OkHttp runs the callback on its own worker thread, not the main thread, so UI work there
		// must be posted back.
		okClient.newCall(new Request.Builder().url(SERVICE_URL + "user/avatar").post(body).build()).enqueue(callback);
	}
}
