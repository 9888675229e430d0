/*
 * Sends a search made of a mode, filters, paging values and a flag, and parses a mixed list of
 * result records. Each record in the reply starts with a type tag that decides which class reads
 * the rest, so the list can hold Profile, ConnectionUser, TitledEntity or ParsedResponse objects.
 * result is always non-null after onComplete.
 */
package app.request;

import android.util.SparseArray;
import app.model.ConnectionUser;
import app.model.ParsedResponse;
import app.model.TitledEntity;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.ProfileSectionViews;
import at.meldalin.quatscha.entities.SearchAttribute;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;
import java.util.ArrayList;

public class UserSearchRequest extends BaseRequest<ArrayList<Object>> {
	private UserSearch search;
	private int offset4;
	private boolean flag;
	public int mode;
	private int limit;
	
	public UserSearchRequest(int pmode, UserSearch psearch, int poffset, boolean pflag, int plimit, ResultCallback pcallback, Object pcallbackTag) {
        super(pcallback, pcallbackTag);
        state = 15144;
        hasBody = true;
        this.search = psearch;
        this.offset4 = poffset;
        this.mode = pmode;
        this.flag = pflag;
        this.limit = plimit;
	}
	
	@Override
    @SuppressWarnings("unchecked")
	public void onComplete(DataStream paramDataInputStream) throws IOException
	{
		super.onComplete(paramDataInputStream);
		if (errorCode == 100) {
			int count = paramDataInputStream.readInt();
			// A negative count makes the ArrayList constructor throw IllegalArgumentException.
			this.result = new ArrayList<Object>(count);
			for (int i = 0; i < count; i++) {
                // Tag 0 gives a Profile, 11 a ConnectionUser plus a trailing state int, and 12 a
                // TitledEntity plus a title text. Any other tag, for example 5, is passed into
                // ParsedResponse, which reads that record.
                int f = paramDataInputStream.readInt();

                if (f == 0) {
                    this.result.add(new Profile(15144, paramDataInputStream));
                }
                else if (f == 11) {
                    ConnectionUser u = new ConnectionUser(15144, paramDataInputStream);
                    u.state = paramDataInputStream.readInt();
                    // The connection user's activityEventId is set to this request's limit, not to
                    // anything read from the reply.
                    u.activityEventId = limit;
                    this.result.add(u);
                }
                else if (f == 12) {
                    TitledEntity u = new TitledEntity(15144, paramDataInputStream);
                    u.title2 = paramDataInputStream.readText();
                    this.result.add(u);
                }
                else {
                    this.result.add(new ParsedResponse(15144, paramDataInputStream, f));
                }
			}
		}
		// This covers codes other than 100, where no list was built.
		if (result == null)
			result = new ArrayList<Object>();
	}
	
	@Override
	public void writeTo(DataStream paramDataOutputStream) throws IOException {
		super.writeTo(paramDataOutputStream);
		paramDataOutputStream.writeInt(mode);
		// Only mode 0 sends the nickname and attribute groups; any other mode skips them and never
		// touches search. A non-empty nickname sends an empty SparseArray in place of the filters.
		// An empty nickname first clears unset values from search and then writes its filters.
		if (mode == 0) {
			paramDataOutputStream.writeString(search.nickname);
			if (search.nickname.length() > 0)
				SearchAttribute.writeGrouped(paramDataOutputStream, new SparseArray<>(1));
			else {
				ProfileSectionViews.clearUnsetValues(search, 3);
				SearchAttribute.writeGrouped(paramDataOutputStream, search.filters);
			}
		}
		// offset4, limit and flag are written in every mode, after any mode-0 fields.
		paramDataOutputStream.writeInt(offset4);
		paramDataOutputStream.writeInt(limit);
		paramDataOutputStream.writeBoolean(flag);
	}
}
