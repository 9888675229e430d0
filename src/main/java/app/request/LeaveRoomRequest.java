/*
 * Sends command 15149 with no body and no callback; on reply code 100, onClose clears the chat
 * list's selection and last activity time and announces thread -1.
 */
package app.request;

import app.billing.ChatListManager;
import at.meldalin.quatscha.entities.ChatRoom;
import app.events.ThreadSelectedEvent;

public class LeaveRoomRequest extends BaseRequest<ChatRoom> {
    
    public LeaveRoomRequest() {
        super(null, 0);
        state = 15149;
    }
    
    @Override
    public void onClose() {
        // Other codes leave the selection as it is; super.onClose runs in every case.
        if (errorCode == 100) {
            ChatListManager.lastActivityMillis = 0;
            ChatListManager.getInstance().setSelected(null);
            de.greenrobot.event.EventBus.getDefault().post(new ThreadSelectedEvent(-1));
        }
        super.onClose();
    }
}
