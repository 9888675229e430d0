/*
 * Sends a room id and, when errorCode is 100, reads a full ChatRoom from the reply into result. On
 * close it makes that room the selected one in ChatListManager and stamps the manager's
 * last-activity time before handing over to the base class.
 */
package app.request;

import app.billing.ChatListManager;
import at.meldalin.quatscha.entities.ChatRoom;
import network.ResultCallback;
import stream.DataStream;

import java.io.IOException;

public class DeleteEntityRequest extends BaseRequest<at.meldalin.quatscha.entities.ChatRoom> {
    private int roomId;

    public DeleteEntityRequest(int proomId, ResultCallback pcallback, Object pcallbackTag) {
		super(pcallback, pcallbackTag);
        state = 15020;
        roomId = proomId;
	}

    @Override
    public void onClose() {
        // onClose depends on onComplete having filled result under the same errorCode 100 check.
        // For any other code nothing here runs.
        final boolean resetTimestamp = errorCode == 100;
        if (resetTimestamp) {
            ChatListManager.getInstance().setSelected(result);
            ChatListManager.lastActivityMillis = System.currentTimeMillis();
        }
        // Unlike most requests here, the local work happens before super.onClose, so the selection
        // and timestamp are already updated when the base close logic runs.
        super.onClose();
    }

	@Override
	public void onComplete(DataStream paramDataInputStream) throws IOException
	{
		super.onComplete(paramDataInputStream);
		if (errorCode == 100) {
            result = new ChatRoom();
            result.readFull(paramDataInputStream);
        }
	}
	
	@Override
	public void writeTo(DataStream paramDataOutputStream) throws IOException
	{
		super.writeTo(paramDataOutputStream);
		paramDataOutputStream.writeInt(roomId);
	}
}
