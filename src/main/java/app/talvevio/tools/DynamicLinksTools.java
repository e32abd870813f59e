/*
 * Builds a Google Play services app-invite intent titled with the app's label, carrying a
 * localized message, a fixed deep link and a custom image, and returns it for the caller to start.
 */
package app.talvevio.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.talvevio.R;

import com.google.android.gms.appinvite.AppInviteInvitation;

public class DynamicLinksTools {


    public static Intent getInviteIntent(Context ctx){
        // loadLabel gives the app's display name, which is converted to a String for the
        // invitation title.
        return new AppInviteInvitation.IntentBuilder(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString())
                .setMessage(ctx.getString(R.string.firebase_invitation_message))
                .setDeepLink(Uri.parse("https://invite.app.example/invite"))
                .setCustomImage(Uri.parse("https://lh3.googleusercontent.com/Mb_hB32BnCb65UqJlZOXmW24p81o9kb72YEJ3tRdU-WBnW65xkDvF6F8INFsJ4OLkgs=s360-rw"))
                .build();

    }


}
