/*
 * Shows a system message in a chat as a vertical block of message text, an optional picture and a
 * time. The text view and Handler are stored in fields inherited from PicMessageBaseView, and the
 * picture view is set up through initImageView.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import at.meldalin.quatscha.erotiknd.R;

public class SystemChatMessageView extends PicMessageBaseView {
    private TextView timeView;

    public SystemChatMessageView(Context context, Handler handlerThread) {
        super(context);
        setOrientation(VERTICAL);
        View row = LayoutInflater.from(context).inflate(R.layout.view_systemchatmessage, this);
        titleView = (TextView)row.findViewById(R.id.chatmessage_message);
        timeView = (TextView)row.findViewById(R.id.chatmessage_time);
        QuatschaImageView pictureView = (QuatschaImageView)row.findViewById(R.id.chatmessage_pic);
        initImageView(pictureView);
        this.threadHandler = handlerThread; 
    }
    
    /**
     * The time is shown only for messages by this user; for others the view is hidden, so it takes
     * no space.
     */
    public void setTimeText(String timeStamp, boolean byThisUser) { 
        if(byThisUser) {
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(timeStamp);
        } else {
            timeView.setVisibility(View.GONE);
        }
    }
    
}
