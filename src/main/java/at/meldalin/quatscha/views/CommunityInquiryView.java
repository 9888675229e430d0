/*
 * Renders one support inquiry as a two-part conversation: a sender side built from the logged-in
 * session user and the ticket subject, and a team side built from the ticket body and the
 * connected server's rank image. The constructor inflates the layout and sets it vertical. bind
 * looks up the child views on each call, then sets texts, times, the status icon and the
 * visibility of both sides from the ticket's status and body.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.billing.SessionManager;
import app.util.UiHelper;
import at.meldalin.quatscha.entities.Ticket;
import at.meldalin.quatscha.erotiknd.R;

import java.util.Calendar;

public class CommunityInquiryView extends LinearLayout {
    public CommunityInquiryView(Context context) {
        super(context);

        inflate(context, R.layout.view_communityinquiry, this);
        setOrientation(VERTICAL);
    }

    public void bind(Ticket t, Handler threadHandler, long now, Calendar calendar) {
        final View senderContainer = findViewById(R.id.comm_sendercontainer);
        final TextView nick = (TextView) findViewById(R.id.comm_sendnick);
        final TextView message = (TextView) findViewById(R.id.comm_sendmessage);
        final TextView sendtime = (TextView) findViewById(R.id.comm_sendtime);

        final TextView statusText = (TextView) findViewById(R.id.comm_statusText);
        final QuatschaImageView picSend = (QuatschaImageView) findViewById(R.id.comm_profilepic);

        final View mediaContainer = findViewById(R.id.comm_teamcontainer);
        final TextView teamTitle = (TextView) findViewById(R.id.comm_teamtitle);
        final TextView teamMessage = (TextView) findViewById(R.id.comm_teammessage);
        final TextView teamTime = (TextView) findViewById(R.id.comm_teamtime);
        final ImageView teamPic = (ImageView) findViewById(R.id.comm_teampic);

        final View space = findViewById(R.id.comm_space);

        // Sender name, colour and picture come from the session user, not the ticket, so every
        // inquiry shows the current user as sender; rank is passed straight in as a colour int.
        nick.setText(SessionManager.getInstance().getUser().getNickname());
        nick.setTextColor(SessionManager.getInstance().getUser().rank);

        message.setText(t.getSubject());
        picSend.setThreadHandler(threadHandler);
        UiHelper.setProfileImage(SessionManager.getInstance().getUser(), picSend, 1);

        teamTitle.setTextColor(getResources().getColor(R.color.text_blue));
        teamTitle.setText(R.string.communityinquiryview_header_chatteaminfo);
        teamMessage.setText(t.getBody());

        // Without a connected server the team picture keeps whatever image it already had.
        if (SessionManager.getInstance().getConnectedServer() != null) {
            teamPic.setImageResource(SessionManager.getInstance().getConnectedServer().getRank());
        }

        sendtime.setText(UiHelper.formatShortDate(now, calendar, t.getCreated(), getContext()));
        // An updated time of 0 or less means there is no team reply time, and the text is cleared
        // so a view bound again does not keep an earlier ticket's time.
        if(t.getUpdated() > 0) {
            teamTime.setText(UiHelper.formatShortDate(now, calendar, t.getUpdated(), getContext()));
        } else {
            teamTime.setText("");
        }

        // Closed and InProgress show both sides and differ only in icon and text; SmsSent hides
        // the sender side; any other status is shown as new with the clock icon.
        switch(t.getStatus()) {
            case Closed:
                statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.navigation_accept_small, 0, 0, 0);
                statusText.setText(R.string.communityinquiry_status_closed);
                senderContainer.setVisibility(VISIBLE);
                mediaContainer.setVisibility(View.VISIBLE);
                break;
            case InProgress:
                statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_clock_small, 0, 0, 0);
                statusText.setText(R.string.communityinquiry_status_in_progress);
                senderContainer.setVisibility(VISIBLE);
                mediaContainer.setVisibility(View.VISIBLE);
                break;
            case SmsSent:
                statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.navigation_accept_small, 0, 0, 0);
                statusText.setText(R.string.communityinquiry_status_sms_sent);
                senderContainer.setVisibility(GONE);
                mediaContainer.setVisibility(View.VISIBLE);
                break;
            default:
                statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_clock_small, 0, 0, 0);
                statusText.setText(R.string.communityinquiry_status_new);
                senderContainer.setVisibility(VISIBLE);
                break;
        }

        // An empty or null body hides the team side, whatever the status switch chose.
        if (TextUtils.isEmpty(t.getBody())) {
            mediaContainer.setVisibility(View.GONE);
        }

        // The spacer copies the team container's final visibility, so it takes space only when the
        // team side is shown.
        space.setVisibility(mediaContainer.getVisibility());
    }
}
