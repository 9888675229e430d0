/*
 * Sends a UserSearch's nickname and grouped filters, with useSession set. On error code 100 it
 * sets the returned string as the current user's bio. When the "pref_pmsearchfilter" preference is
 * on, it also reinitialises FeedCache and requests a fetch from 0.
 */
package app.request;

import app.billing.AppConfig;
import app.billing.FeedCache;
import app.billing.SessionManager;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.ProfileSectionViews;
import at.meldalin.quatscha.entities.SearchAttribute;
import java.io.IOException;
import java.util.ArrayList;
import network.ResultCallback;
import stream.DataStream;

public class SaveSearchProfileRequest extends BaseRequest<ArrayList<Object>> {

    private UserSearch search;

    public SaveSearchProfileRequest(UserSearch search, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        state = 0x3b53;
        useSession = true;
        this.search = search;
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);

        if (errorCode == 100) {
            SessionManager.getInstance().getUser().setBio(in.readString());
            if (AppConfig.getPrefs().getBoolean("pref_pmsearchfilter", false)) {
                FeedCache.getInstance().init();
                FeedCache.getInstance().requestFetch(0);
            }
        }

        // After a normal completion result is always a list, here an empty one, and never null.
        if (this.result == null) {
            this.result = new ArrayList<Object>();
        }
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        out.writeString(search.nickname);
        // Runs on the search after the nickname is written and before its filters are.
        ProfileSectionViews.clearUnsetValues(search, 8);
        SearchAttribute.writeGrouped(out, search.filters);
    }
}
