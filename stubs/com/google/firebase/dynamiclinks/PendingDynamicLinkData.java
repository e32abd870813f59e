// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (com.google.firebase.dynamiclinks):
// the data of a link that opened the app. The stand-in service never has one.
package com.google.firebase.dynamiclinks;

public final class PendingDynamicLinkData {

    private PendingDynamicLinkData() {
    }
}
