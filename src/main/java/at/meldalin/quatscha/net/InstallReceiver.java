/*
 * Splits the referrer extra into "&"-separated key=value pairs and matches each key by a
 * case-insensitive substring test. The values, plus any invitation id, are written to shared
 * preferences in a single batched apply.
 */
package at.meldalin.quatscha.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import app.billing.AppConfig;
import app.billing.Logger;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

/**
 * Saves install referrer parameters into the app preferences, then always passes the intent on to
 * the analytics campaign receiver.
 */
public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            // Without extras nothing is stored, but the campaign receiver still runs.
            if (extras != null) {
                String referrer = extras.getString("referrer");
                Logger.logInfo("referrer: " + referrer);
                // A null referrer or a segment without "=" throws inside this try, so nothing is
                // saved; the catch still lets the campaign receiver run.
                String[] referrerSegments = referrer
                        .split("&");

                // Each value defaults to empty. s2s1, s2s2, bid and inviter are written whether or
                // not they appear, so a referrer without them overwrites earlier saved values with
                // empty strings.
                String utm_source = "";
                String utm_medium = "";
                String utm_term = "";
                String utm_content = "";
                String utm_campaign = "";
                String s2s1 = "";
                String s2s2 = "";
                String bid = "";
                String inviter = "";

                SharedPreferences.Editor edit = AppConfig.getPrefs().edit();

                // A later segment overwrites an earlier one, and one key can fill several values.
                // Example: "utm_source=a&utm_source=b" keeps b, and "x=1=2" keeps only 1.
                for (String e : referrerSegments) {
                    String[] pair = e.split("=");
                    // pair[1] also throws for an empty value such as "bid=", because split drops
                    // the trailing empty string and leaves only "bid".
                    Logger.logInfo("got something " + pair[0] + " - " + pair[1]);
                    if (pair[0].toLowerCase().contains("utm_source")) {
                        utm_source = pair[1];
                    }
                    utm_medium = pair[0].toLowerCase().contains("utm_medium") ? pair[1] : utm_medium;
                    if (pair[0].toLowerCase().contains("utm_term")) {
                        utm_term = pair[1];
                    }

                    utm_content = pair[0].toLowerCase().contains("utm_content") ? pair[1] : utm_content;
                    utm_campaign = pair[0].toLowerCase().contains("utm_campaign") ? pair[1] : utm_campaign;
                    if (pair[0].toLowerCase().contains("s2s1")) {
                        s2s1 = pair[1];
                    }
                    s2s2 = pair[0].toLowerCase().contains("s2s2") ? pair[1] : s2s2;
                    bid = pair[0].toLowerCase().contains("bid") ? pair[1] : bid;
                    inviter = pair[0].toLowerCase().contains("inviter") ? pair[1] : inviter;
                }

                // The five utm values are saved only together and only when utm_source is
                // non-empty, so a referrer carrying only utm_medium leaves earlier utm entries as
                // they were.
                if (!TextUtils.isEmpty(utm_source)) {
                    edit.putString("utm_source", utm_source);
                    edit.putString("utm_medium", utm_medium);
                    edit.putString("utm_term", utm_term);
                    edit.putString("utm_content", utm_content);
                    edit.putString("utm_campaign", utm_campaign);
                }
                edit.putString("s2s1", s2s1);
                edit.putString("s2s2", s2s2);
                edit.putString("bid", bid);
                edit.putString("inviter", inviter);

                // The invitation id comes from the same intent and is saved only when it is
                // non-empty.
                String invid = AppInviteReferral.getInvitationId(intent);
                if (!TextUtils.isEmpty(invid)) {
                    edit.putString("invid", invid);
                }

                // apply writes all the puts at once, without blocking. If the loop threw, no put
                // was ever applied.
                edit.apply();
            }
        } catch (Exception e) {
            Logger.logError("", e);
        }
        new CampaignTrackingReceiver().onReceive(context, intent);
    }

}
