// Stand-in for Firebase App Invite (com.google.firebase.appinvite): the invitation a dynamic link
// carried. Links handed on by the stand-in link service carry none.
package com.google.firebase.appinvite;

import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public final class FirebaseAppInvite {

    private final String mInvitationId;

    /**
     * Nothing calls this, so no instance is ever made.
     */
    private FirebaseAppInvite(String invitationId) {
        mInvitationId = invitationId;
    }

    /** @return null: no link holds an invitation */
    public static FirebaseAppInvite getInvitation(PendingDynamicLinkData data) {
        return null;
    }

    public String getInvitationId() {
        return mInvitationId;
    }
}
