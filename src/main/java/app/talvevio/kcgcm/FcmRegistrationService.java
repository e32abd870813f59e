package app.talvevio.kcgcm;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import app.talvevio.net.KCHttpClient;
import app.talvevio.tools.AppID;
import app.talvevio.tools.security.XORencryption;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Gets this device's push token and registers it on the server (POST /fcmtoken)
 */
public class FcmRegistrationService extends JobIntentService {

    private static final int JOB_ID = 1001;

    /**
     * Starts the registration in the background
     * @param ctx - context
     */
    public static void enqueueWork(Context ctx) {
        enqueueWork(ctx, FcmRegistrationService.class, JOB_ID, new Intent(ctx, FcmRegistrationService.class));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final Context ctx = getApplicationContext();
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(result -> sendToken(ctx, result.getToken()));
    }

    private static void sendToken(Context ctx, String token) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", AppID.getAppID(ctx));
            json.put("token", token);
            StringEntity entity = new StringEntity(XORencryption.encryptPurReqParam(json.toString())); // encrypted
            KCHttpClient.post(ctx, "/fcmtoken", entity, new JsonHttpResponseHandler());
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
