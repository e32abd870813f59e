// Stand-in for Google Play services' AppInviteInvitation (com.google.android.gms.appinvite): the
// invitation becomes a plain text share (ACTION_SEND, text/plain) of the message and the deep link,
// with the title as subject, ready for a chooser.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {

    /** String array extra of a result Intent: the ids of the invitations sent. */
    private static final String EXTRA_INVITATION_IDS = "invitation_ids";

    private AppInviteInvitation() {
    }

    /**
     * @return the ids a successful result carries, or an empty array (a text share reports none)
     */
    public static String[] getInvitationIds(int resultCode, Intent result) {
        String[] ids = resultCode == Activity.RESULT_OK && result != null
                ? result.getStringArrayExtra(EXTRA_INVITATION_IDS) : null;
        return ids != null ? ids : new String[0];
    }

    public static final class IntentBuilder {
        private final CharSequence mTitle;
        private CharSequence mMessage;
        private Uri mDeepLink;

        public IntentBuilder(CharSequence title) {
            mTitle = title;
        }

        public IntentBuilder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            mDeepLink = deepLink;
            return this;
        }

        /** Ignored: a text share carries no image. */
        public IntentBuilder setCustomImage(Uri imageUri) {
            return this;
        }

        public Intent build() {
            StringBuilder text = new StringBuilder();
            if (mMessage != null) {
                text.append(mMessage);
            }
            if (mDeepLink != null) {
                text.append(text.length() > 0 ? "\n" : "").append(mDeepLink);
            }
            // The library's intent opens Google's invite screen, but this one goes to any app that
            // accepts shared text. A missing message or link is simply left out, so a link alone
            // gives text that is just the link.
            return new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, mTitle)
                    .putExtra(Intent.EXTRA_TEXT, text.toString());
        }
    }
}
