/*
 * Fetches a counted array of Category records, sending only the base header, and marks the
 * connected server active at construction. result is an empty array, never null, unless errorCode
 * is 100.
 */
package app.request;

import app.billing.SessionManager;
import app.model.Category;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class UserProfileGroupsRequest extends BaseRequest<Category[]> {
    public UserProfileGroupsRequest(ResultCallback pcallback, Object callbackTag) {
        super(pcallback, callbackTag);
        this.state = 15163;
        // markActive runs when the request object is built, not when it is sent, and only if a
        // server is connected at that moment.
        if (SessionManager.getInstance().getConnectedServer() != null)
            SessionManager.getInstance().getConnectedServer().markActive();
	}

    @Override
    public void onComplete(DataStream paramDataInputStream) throws IOException
    {
        super.onComplete(paramDataInputStream);
        this.result = new Category[0];
        if (this.errorCode == 100) {
            // The count sizes the array directly: 3 gives three Category objects, each read from
            // the stream in turn. A negative count throws NegativeArraySizeException.
            int i = paramDataInputStream.readInt();
            this.result = new Category[i];
            for (int j = 0; j < this.result.length; j++)
                this.result[j] = new Category(paramDataInputStream);
        }
    }
}
