// Stand-in for com.google.android.gms.appinvite.AppInviteReferral (play-services-appinvite; the App
// Invites service is shut down): reads the invitation id from the App Invites referral bundle of an
// intent (the install referrer broadcast or the intent that opened the app), null when there is none.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.os.Bundle;

public final class AppInviteReferral {

    private AppInviteReferral() {
    }

    public static String getInvitationId(Intent intent) {
        if (intent == null) {
            return null;
        }
        Bundle referral = intent.getBundleExtra("com.google.android.gms.appinvite.REFERRAL_BUNDLE");
        if (referral == null) {
            return null;
        }
        return referral.getString("com.google.android.gms.appinvite.INVITATION_ID");
    }
}
