// Stand-in for com.google.android.gms.appinvite.AppInviteInvitation (play-services-appinvite; the
// App Invites service is shut down): the invitation intent becomes a plain text share, and since a
// share returns no invitation ids, getInvitationIds finds none.
package com.google.android.gms.appinvite;

import android.content.Intent;

import java.util.Map;

public final class AppInviteInvitation {

    private AppInviteInvitation() {
    }

    public static String[] getInvitationIds(int resultCode, Intent result) {
        if (result == null) {
            return null;
        }
        return result.getStringArrayExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS");
    }

    public static final class IntentBuilder {

        private final CharSequence title;
        private CharSequence message;

        public IntentBuilder(CharSequence title) {
            this.title = title;
        }

        public IntentBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public IntentBuilder setAdditionalReferralParameters(Map<String, String> params) {
            return this;
        }

        public Intent build() {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, title);
            send.putExtra(Intent.EXTRA_TEXT, message);
            return Intent.createChooser(send, title);
        }
    }
}
