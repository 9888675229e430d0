/*
 * Sends a nickname and chat id, and for error codes 100, 125 or 126 reads back an int that is used
 * as a chat room id. When the request closes, that id selects a room in the shared
 * ChatListManager, and a new ChatRoom is built when the manager has none for it. A result of -1
 * clears the selection instead.
 */
package app.request;

import app.billing.ChatListManager;
import at.meldalin.quatscha.entities.ChatRoom;
import java.io.IOException;
import network.ResultCallback;
import stream.DataStream;

public class ChatRoomRequest extends BaseRequest<Integer> {

    private String nickname;
    int chatId;

    public ChatRoomRequest(String nickname, int chatId, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        this.nickname = nickname;
        this.chatId = chatId;
        state = 0x3aaf;
    }

    @Override
    public void onClose() {
        // A null result means no id was read, so the selection is left as it was.
        if (this.result != null) {
            if (result != -1) {
                ChatRoom room = ChatListManager.getInstance().getById(this.result);
                if (room == null) {
                    room = new ChatRoom(result);
                }
                ChatListManager.getInstance().setSelected(room);
                // Stamped only when a room is selected, not when the selection is cleared.
                ChatListManager.lastActivityMillis = System.currentTimeMillis();
            }
            else {
                ChatListManager.getInstance().setSelected(null);
            }
        }
        super.onClose();
    }

    @Override
    public void onComplete(DataStream in) throws IOException {
        super.onComplete(in);
        // Only these three codes carry an int; any other code leaves result null, so onClose
        // changes nothing.
        if (errorCode == 100 || errorCode == 125 || errorCode == 126) {
            result = in.readInt();
        }
    }

    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        out.writeString(this.nickname);
        out.writeInt(this.chatId);
    }
}
