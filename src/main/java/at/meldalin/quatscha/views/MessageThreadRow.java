/*
 * Shows one conversation as a list row with a title, a message preview, a time, an unread badge,
 * status dots and a picture, plus a swipe layer whose label and icon switch between read and
 * delete. bind fills every part from a ChatUser. Layout flags are set before setTitle, which
 * measures the title and places the online and group icons just after it, after layout if the row
 * has no width yet. The Handler from the constructor is handed to the picture view before each
 * image load.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import app.util.BbCodeParser;
import app.util.UiHelper;

import java.util.Calendar;

/**
 * The root background is the colour seen behind swipingLayout when it is moved aside, so it
 * follows the dismiss action.
 */
public class MessageThreadRow extends RelativeLayout {
    private TextView title;
    private TextView message;
    private TextView time;
    private View onlineIcon;
    private View groupIcon;
    private TextView unreadCount;
    private QuatschaImageView profilePic;
    private boolean group;
    private boolean online;
    /**
     * Pixel width of the measured title, capped at the title view's width, used as the left margin
     * of the online and group icons.
     */
    private int textWidth;
    private View dots;
    private ImageView userTypeDot;
    private ImageView verifiedDot;
    private ImageView friendDot;
    public View swipingLayout;
    private ImageView dismissPic;
    private TextView dismissText;
	private TextView pokeText;
	private Handler threadHandler;

    public MessageThreadRow(Context context, Handler threadHandler) {
        super(context);
        setBackgroundColor(getResources().getColor(R.color.notification_red));
        View row = LayoutInflater.from(context).inflate(R.layout.view_messagethreadrow, this);
        title = (TextView) row.findViewById(R.id.pmrow_title);
        message = (TextView) row.findViewById(R.id.pmrow_message);
        time = (TextView) row.findViewById(R.id.pmrow_time);
        onlineIcon = row.findViewById(R.id.pmrow_online);
        groupIcon = row.findViewById(R.id.pmrow_groupicon);
        unreadCount = (TextView) row.findViewById(R.id.pmrow_unread);
        profilePic = (QuatschaImageView) row.findViewById(R.id.pmrow_profilepic);
        dots = row.findViewById(R.id.pmrow_dots);
        verifiedDot = (ImageView) row.findViewById(R.id.pmrow_dot_verified);
        friendDot = (ImageView) row.findViewById(R.id.pmrow_dot_friend);
        userTypeDot = (ImageView) row.findViewById(R.id.pmrow_dot_usertype);
        swipingLayout = row.findViewById(R.id.swiping_layout);
        dismissPic = (ImageView) row.findViewById(R.id.pmrow_dismisspic);
        dismissText = (TextView) row.findViewById(R.id.pmrow_dismisstext);
        pokeText = (TextView) row.findViewById(R.id.pmrow_poketext);
        this.threadHandler = threadHandler;
    }

    /**
     * The added underscore makes the bounds reach past the title's last character, so an icon
     * placed at that margin does not touch the text. If the title view is laid out and narrower,
     * the width is capped at it, which keeps ellipsised titles from pushing icons off the row.
     */
    private void measureTitle(final String s) {
        Rect result = new Rect();
        Paint p = title.getPaint();
        String textForMeasure = s + "_";
        p.getTextBounds(textForMeasure, 0, textForMeasure.length(), result);
        textWidth = result.width();
        if (title.getWidth() > 0 && textWidth > title.getWidth())
            textWidth = title.getWidth();
        layoutOnline();
        layoutGroupIcon();
    }

    /**
     * Only the group flag is read here, so setGroupMode must run before setTitle for the icon to
     * match.
     */
    private void layoutGroupIcon() {
        if (group) {
            LayoutParams lp = (LayoutParams) groupIcon.getLayoutParams();
            lp.leftMargin = textWidth;
            groupIcon.setVisibility(View.VISIBLE);
        } else {
            groupIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the online flag, so setOnline must be called before setTitle, as bind does.
     */
    private void layoutOnline() {
        if (online) {
            LayoutParams lp = (LayoutParams) onlineIcon.getLayoutParams();
            lp.leftMargin = textWidth;
            onlineIcon.setVisibility(View.VISIBLE);
        } else {
            onlineIcon.setVisibility(View.GONE);
        }
    }

    private void setGroupIcon(boolean groupIcon) {
        this.group = groupIcon;
    }

    /**
     * Order matters: setMessage runs before setGroupMode, which may replace the text, and both
     * flag setters run before setTitle. Later steps override colours that setUnreadCount sets.
     */
    public void bind(ChatUser chatUser) {
        setMessage(chatUser.info);
        // set time
        Calendar cal = Calendar.getInstance();
        Long timestamp = System.currentTimeMillis();
        // Adding the zone offset turns UTC milliseconds into local time. Dividing by a day's
        // length gives today's local day number, e.g. at 23:30 UTC with an offset of +1 h it is
        // already the next day.
        long localTimestamp = timestamp + cal.getTimeZone().getOffset(timestamp.longValue());
        long todayDate = localTimestamp / 86400000l; // 86400000 ms = 1
                                                              // day
        setTime(UiHelper.formatShortDate(todayDate, cal, chatUser.lastSeen,
                QuatschaApp.getAppContext()));

        // When isMale() is true the row uses group mode with a group picture, otherwise a profile
        // picture with the three dots.
        if(chatUser.isMale()) {
        	setGroupMode(true, chatUser.isMaleFriend());
        	setGroupPic(chatUser.id);
        } else {
	        setProfilePic(chatUser.id, chatUser.getRole(), chatUser.group);
	        setGroupMode(false, false);
	        setVerified(chatUser.isOnline());
	        setFriend(chatUser.isFriend());
	        setUserTypeDotRes(chatUser.getIconRes());
	        setOnline(chatUser.isPrivileged());
        }
        setTitle(chatUser.name);
        setTag(chatUser);
        
        // age is lowered by one here and again inside setUnreadCount. For age 3 the badge shows
        // "+1"; age 0 gives -1, so no badge and the delete action.
        setUnreadCount(chatUser.age - 1);
        // This repeats and overrides the swipe layer colour that setUnreadCount just chose, keyed
        // on age rather than on unread.
        if(chatUser.age == 0) {
        	swipingLayout.setBackgroundColor(getResources().getColor(R.color.background));
        } else {
        	swipingLayout.setBackgroundColor(getResources().getColor(R.color.white));
        }
        
        // half element margin left and right of the swiping layout
        MarginLayoutParams params = (MarginLayoutParams)((RelativeLayout)swipingLayout).getLayoutParams();
		params.setMargins(getResources().getDimensionPixelSize(R.dimen.element_margin_half), 0, getResources().getDimensionPixelSize(R.dimen.element_margin_half), 0);

        // Replaces the outer red or dark grey picked by setUnreadCount with the plain background
        // colour.
        setBackgroundColor(getResources().getColor(R.color.background));
    }

	public void setFriend(boolean isFriend) {
		friendDot.setSelected(isFriend);
	}

    /**
     * The typeface is reset first because a reused row may still be italic from an earlier locked
     * group.
     */
    public void setGroupMode(boolean mode, boolean motdLocked) {
    	message.setTypeface(null, Typeface.NORMAL);
    	if (mode) {
        	dots.setVisibility(View.GONE);
        	LayoutParams layoutParams = (LayoutParams) message.getLayoutParams();
        	// An anchor of 0 clears a RelativeLayout rule, so each branch removes the other
        	// branch's anchoring before adding its own.
        	layoutParams.addRule(ALIGN_LEFT, R.id.pmrow_title);
        	layoutParams.addRule(RIGHT_OF, 0);
        	message.setLayoutParams(layoutParams);
        	
        	if(motdLocked) {
        		// Overwrites the preview that bind set earlier with a fixed closed-group text.
        		message.setText(R.string.group_closed_lastmessage);
        		message.setTypeface(null, Typeface.ITALIC);
        	}
        	
            setGroupIcon(true);
            setOnline(false);
            pokeText.setVisibility(View.GONE);
        } else {
        	dots.setVisibility(View.VISIBLE);
        	LayoutParams layoutParams = (LayoutParams) message.getLayoutParams();
        	layoutParams.addRule(ALIGN_LEFT, 0);
        	layoutParams.addRule(RIGHT_OF, R.id.pmrow_dots);
        	message.setLayoutParams(layoutParams);
            setGroupIcon(false);
        }
    }

    public void setOnline(boolean b) {
        this.online = b;
    }

    public void setVerified(boolean b) {
    	verifiedDot.setSelected(b);
    }

    /**
     * Both flags show the match label, only matchPerson shows the poke-me label, and any case
     * without matchPerson hides the label.
     */
    public void setPoke(boolean poke, boolean matchPerson) {
        if(poke && matchPerson) {
        	pokeText.setVisibility(View.VISIBLE);
        	pokeText.setText(R.string.profile_pokematch_short);
        	pokeText.setBackgroundColor(getResources().getColor(R.color.darkred_lesstransparent));
        } else if(matchPerson) {
        	pokeText.setVisibility(View.VISIBLE);
        	pokeText.setText(R.string.profile_pokeme_short);
        	pokeText.setBackgroundColor(getResources().getColor(R.color.yellow_lesstransparent));
        } else {
        	pokeText.setVisibility(View.GONE);
        }
    }

    public void setProfilePic(int profilePicID, int serverMode, Profile.Gender userSex) {
    	profilePic.setThreadHandler(threadHandler);
    	profilePic.setVisibility(View.VISIBLE);
        UiHelper.setGenderProfileImage(profilePicID, serverMode, userSex, profilePic, 1);
    }
    
    public void setGroupPic(int groupMediaID) {
        profilePic.setThreadHandler(threadHandler);
        profilePic.setVisibility(View.VISIBLE);
        // Zero or negative ids show the built-in users icon instead of loading an image.
        if(groupMediaID <= 0) {
        	profilePic.setImageResource(R.drawable.nd_ic_menu_users);
        } else {
	        profilePic.setImageFitType(4);
	        profilePic.loadImage(groupMediaID, MultimediaContentType.GroupImage, -1, true);
        }
    }


    public void setMessage(String message) {
        // BB code is parsed first, then emoticons are added to the resulting spans.
        Spannable messageSpan = BbCodeParser.parse(message).toSpannable();
        messageSpan = UiHelper.addEmoticons(QuatschaApp.getAppContext(), messageSpan);
        this.message.setText(messageSpan);
    }

    public void setTime(String timeString) {
        time.setText(timeString);
    }

    public void setTitle(final String s) {
        title.setText(s);
        // A width of 0 means the view is not laid out yet, so measuring is posted to run after
        // layout, when the cap in measureTitle can use the real width.
        if (title.getWidth() == 0) {
            post(new Runnable() {

                @Override
                public void run() {
                    measureTitle(s);
                }
            });
        } else {
            measureTitle(s);
        }
    }

    @SuppressLint("SetTextI18n")
	public void setUnreadCount(int unread) {
        // The badge shows the count minus one, so a value of 1 shows no badge and 2 shows "+1".
        int unreadCountInt = unread - 1;
        if (unreadCountInt > 0) {
            unreadCount.setVisibility(View.VISIBLE);
            unreadCount.setText("+" + unreadCountInt);
        } else {
            unreadCount.setVisibility(View.GONE);
        }
        // Any positive count offers marking as read on a dark grey backdrop; zero or less offers
        // deletion on red.
        if (unread > 0) {
            dismissText.setText(R.string.pm_row_read);
            dismissPic.setImageResource(R.drawable.ic_action_read);
            swipingLayout.setBackgroundColor(getResources().getColor(R.color.white));
            setBackgroundColor(getResources().getColor(R.color.darkgrey));
        } else {
            dismissText.setText(R.string.pm_row_delete);
            dismissPic.setImageResource(R.drawable.ic_action_trash);
            swipingLayout.setBackgroundColor(getResources().getColor(R.color.background));
            setBackgroundColor(getResources().getColor(R.color.red));
        }
    }

    public void setUserTypeDotRes(int userTypeDotRes) {
        userTypeDot.setImageResource(userTypeDotRes);
    }

}
