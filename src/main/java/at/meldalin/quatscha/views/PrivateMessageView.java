/*
 * Displays one private chat message on top of PicMessageBaseView, which supplies the shared
 * subtitleView, titleView and picImage fields plus the picture and report hooks. The constructor
 * inflates the layout, maps the sender label to subtitleView and the message text to titleView,
 * and hands the thread handler to the profile picture. Callers then set the sender, picture, time,
 * read state and content. onPrepareContent places the attached picture below whichever of message,
 * time or read icon is visible.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import app.util.UiHelper;

public class PrivateMessageView extends PicMessageBaseView {
    private View readIcon;
    private View bubble;
    private TextView timeText;
    private QuatschaImageView profilePic;

    public PrivateMessageView(Context context, Handler threadHandler, FragmentManager fm) {
        super(context);

        setOrientation(LinearLayout.HORIZONTAL);

        View inflatedView = LayoutInflater.from(context).inflate(R.layout.view_privatemessage, this);

        subtitleView = (TextView) inflatedView.findViewById(R.id.pm_title);
        titleView = (TextView) inflatedView.findViewById(R.id.pm_message);
        timeText = (TextView) inflatedView.findViewById(R.id.pm_time);
        readIcon = inflatedView.findViewById(R.id.pm_read);
        bubble = inflatedView.findViewById(R.id.pm_msgbubble);
        profilePic = (QuatschaImageView) inflatedView.findViewById(R.id.pm_profilepic);
        initImageView((QuatschaImageView) inflatedView.findViewById(R.id.pm_pic));
        setReportListener(inflatedView.findViewById(R.id.pm_reportPic), fm);
        this.threadHandler = threadHandler;
        this.profilePic.setThreadHandler(threadHandler);
    }

    @Override
    public void setContent(String text, String messageImage) {
        super.setContent(text, messageImage);
        // Runs after the base sets the text, so link detection applies to the final message text.
        Linkify.addLinks(titleView, Linkify.ALL);
    }

    @Override
    protected void onPrepareContent() {
        // With no message text, the picture goes below the time if it is shown, otherwise below
        // the read icon; with neither visible, no rule is added. addRule changes the existing
        // params in place, so a rule added on an earlier bind stays unless it is replaced.
        if (titleView.getVisibility() == View.GONE) {
            if (timeText.getVisibility() == View.VISIBLE) ((RelativeLayout.LayoutParams) picImage.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.pm_time);
            else if (readIcon.getVisibility() == View.VISIBLE) {
                ((RelativeLayout.LayoutParams) picImage.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.pm_read);
            }
        } else {
            ((RelativeLayout.LayoutParams)picImage.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.pm_message);
        }
    }

    /**
     * Stores the displayed sender text in the inherited userId field as well as showing it in the
     * given colour.
     */
    public void setTitle(String text, int color) {
        userId = text;
        subtitleView.setText(text);
        subtitleView.setTextColor(color);
    }

    /**
     * The visible case shows the avatar, bubble and sender label, reserves at least the avatar
     * height, and places the message below the label. The hidden case keeps the avatar's space
     * (INVISIBLE) but clears its image, removes the bubble and label, and anchors the message
     * below the time instead.
     */
    public void setPicture(int userId, boolean visible, int age, Profile.Gender gender) {
        if (visible) {
            setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.pm_image_size));

            profilePic.setVisibility(VISIBLE);

            bubble.setVisibility(VISIBLE);
            subtitleView.setVisibility(VISIBLE);

            UiHelper.setGenderProfileImage(userId, age, gender, profilePic, 1);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.pm_title);
            titleView.setLayoutParams(params);
        } else {
            setMinimumHeight(0);

            profilePic.setVisibility(INVISIBLE);
            profilePic.setImageDrawable(null);
            bubble.setVisibility(GONE);
            subtitleView.setVisibility(GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.pm_time);
            titleView.setLayoutParams(params);
        }
    }

    public void setTime(String time, boolean show) {
        if (show) {
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(time);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) readIcon.getLayoutParams();
            // addRule with anchor 0 removes the right-align rule while the time is shown. When the
            // time is gone, the read icon is pinned to the right edge.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        } else {
            timeText.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) readIcon.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
    }

    /**
     * The id is stored in the inherited contentType field.
     */
    public void setMessageIds(int id, long timestamp) {
        this.contentType = id;
        this.timestamp = timestamp;
    }

    public void setMessageRead(boolean read) {
        if (read) readIcon.setVisibility(View.VISIBLE);
        else readIcon.setVisibility(View.GONE);
    }
}
