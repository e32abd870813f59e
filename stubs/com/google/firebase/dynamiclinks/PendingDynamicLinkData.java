// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (com.google.firebase.dynamiclinks):
// the data of a link that opened the app; the app reads the link itself from the intent.
package com.google.firebase.dynamiclinks;

/**
 * Unlike Firebase's class, this stub has no getters such as getLink(); it carries no data.
 */
public final class PendingDynamicLinkData {

    PendingDynamicLinkData() {
    }
}
