package app.request;

import app.billing.ChatListManager;
import at.meldalin.quatscha.entities.ChatRoom;
import events.ThreadSelectedEvent;

public class LogoutRequest extends BaseRequest<ChatRoom> {
    
    public LogoutRequest() {
        // No callback, so only the side effects below run.
        super(null, 0);
        state = 15149;
    }
    
    @Override
    public void onClose() {
        // Runs before super.onClose, so selection is cleared before any 111 handling.
        if (errorCode == 100) {
            ChatListManager.lastActivityMillis = 0;
            ChatListManager.getInstance().setSelected(null);
            v3.c_2.d().k(new ThreadSelectedEvent(-1));
        }
        super.onClose();
    }
}
