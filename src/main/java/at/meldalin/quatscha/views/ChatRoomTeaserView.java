/*
 * Renders one chat room as a clickable card. The constructor inflates the layout and caches its
 * parts, and setRoom fills it in. setRoom sets the name and the message teaser, then up to three
 * rows of profile pictures, a label for the exposed row picked by server mode, lock state and user
 * count, and an optional barometer of proportional bars. A boolean is passed from row to row, so a
 * row's separator shows only when some earlier row has content. Tapping the card opens
 * ChatRoomActivity for the room id stored by the last setRoom call.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.activities.ChatRoomActivity;
import at.meldalin.quatscha.entities.ChatRoom;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import androidx.core.content.ContextCompat;
import app.billing.SessionManager;
import app.util.UiHelper;

import java.util.ArrayList;

public class ChatRoomTeaserView extends LinearLayout
{
    private ChatMessageTeaserView chatMessageTeaser;
    private TextView userText;
    private View userCountContainer;
    private TextView exposedText;
    private TextView friendText;
    /**
     * Written by setRoom and read on each tap. It stays 0 until setRoom runs.
     */
    private int roomId;

    /**
     * titleBackground is a drawable resource id that is set as the background behind the room
     * name.
     */
    public ChatRoomTeaserView(Context context, int titleBackground)
    {
        super(context);
        init(context, titleBackground);
    }

    private void init(Context context, int titleBackground)
    {
        setOrientation(LinearLayout.VERTICAL);
        setClickable(true);

        LayoutInflater.from(context).inflate(R.layout.view_chatroom_teaser, this);

        chatMessageTeaser = (ChatMessageTeaserView) findViewById(R.id.chatroomteaser_chatmsgteaser);
        userText = (TextView) findViewById(R.id.chatroomteaser_usertext);
        userCountContainer = findViewById(R.id.chatroomteaser_usercount);
        exposedText = (TextView) findViewById(R.id.chatroomteaser_exposedtext);
        friendText = (TextView) findViewById(R.id.chatroomteaser_friendtext);

        ((RelativeLayout) findViewById(R.id.chatroomteaser_name_container)).setBackgroundResource(titleBackground);

        // The listener reads roomId when the card is tapped, so binding the card to another room
        // needs no new listener.
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getContext(), ChatRoomActivity.class);
                intent.putExtra("a.c.room_id", roomId);
                getContext().startActivity(intent);
            }
        });
    }

    private int getPicMarginsSize()
    {
        Resources resources = getResources();
        return resources.getDimensionPixelSize(R.dimen.element_margin_quarter);
    }

    /**
     * One picture slot is the image plus its left margin.
     */
    private int getPicSize()
    {
        Resources resources = getResources();
        return resources.getDimensionPixelSize(R.dimen.teaser_img_size) + getPicMarginsSize();
    }

    /**
     * Row width without the trailing margin. With 7 slots of 108 px and an 8 px margin: 7 * 108 -
     * 8 = 748, which is seven images and six gaps.
     */
    private int getBarMaxWidth()
    {
        return getPicsPerRow() * getPicSize() - getPicMarginsSize();
    }

    /**
     * Screen width minus the title column, in whole slots. Example: width 1080, title 200 and half
     * margin 16 give nameSize 232; a slot of 100 + 8 = 108 gives (1080 - 232) / 108 = 848 / 108,
     * which is 7 after integer division.
     */
    private int getPicsPerRow()
    {
        Resources resources = getResources();
        int picSize = getPicSize();
        int nameSize = resources.getDimensionPixelSize(R.dimen.roomteasertitle_width) + 2 * resources.getDimensionPixelSize(R.dimen.element_margin_half);
        return (resources.getDisplayMetrics().widthPixels - nameSize) / picSize;
    }

    @SuppressLint("SetTextI18n")
    public void setRoom(ChatRoom room, Handler threadHandler)
    {
        roomId = room.id;
        TextView roomName = (TextView) findViewById(R.id.chatroomteaser_name);
        roomName.setText(room.name);

        // If the layout has no message teaser, nextNeeded starts false and the first picture row
        // shows no separator.
        boolean nextNeeded = chatMessageTeaser != null && chatMessageTeaser.setTeasers(room.members);

        // Each separator is hidden first because bindUserPics only touches a separator when it
        // gets a nonzero id. Otherwise a separator shown while the card held an earlier room would
        // stay visible.
        findViewById(R.id.chatroomteaser_sepuser).setVisibility(GONE);
        // Waiting users take precedence over the room's users. The count is the list size, and the
        // separate count container is hidden.
        if(room.waitingUsers.size() > 0)
        {
            userText.setText(R.string.chatroomteaser_lastmessages);
            userCountContainer.setVisibility(GONE);
            nextNeeded = bindUserPics(nextNeeded ? R.id.chatroomteaser_sepuser : 0, R.id.chatroomteaser_usercontainer, R.id.chatroomteaser_usercontent, R.id.chatroomteaser_usercount, room.waitingUsers, room.waitingUsers.size(), threadHandler);
        }
        else
        {
            // sortKey acts as the user count here: it picks the singular label when it is 1, and
            // it is the number passed to bindUserPics.
            userText.setText(room.sortKey == 1
                    ? R.string.chatroomteaser_personsinroomS
                    : R.string.chatroomteaser_personsinroomP);
            userCountContainer.setVisibility(VISIBLE);
            nextNeeded = bindUserPics(nextNeeded ? R.id.chatroomteaser_sepuser : 0, R.id.chatroomteaser_usercontainer, R.id.chatroomteaser_usercontent, R.id.chatroomteaser_usercount, room.users, room.sortKey, threadHandler);
        }
        findViewById(R.id.chatroomteaser_sepexposed).setVisibility(GONE);
        // Visible users are counted by userCount rather than by the list size.
        nextNeeded = bindUserPics(nextNeeded ? R.id.chatroomteaser_sepexposed : 0, R.id.chatroomteaser_exposedcontainer, R.id.chatroomteaser_exposedcontent, R.id.chatroomteaser_exposedcount, room.visibleUsers, room.userCount, threadHandler);

        //--> exposedText
        int serverMode = SessionManager.getInstance().getServerMode();
        int resId;
        // Modes 2 to 4 choose the women or men label from isLocked. Any other mode uses the
        // flirter label. In every case the singular form applies only when userCount is exactly 1.
        switch(serverMode)
        {
            case 2:
            case 3:
            case 4:
                boolean onlyWomen = room.isLocked();
                if (room.userCount == 1)
                {
                    if(onlyWomen)
                        resId = R.string.chatroomteaser_womeninroomS;
                    else
                    {
                        room.isNoWhispers();
                        resId = R.string.chatroomteaser_meninroomS;
                    }
                }
                else
                {
                    if(onlyWomen)
                        resId = R.string.chatroomteaser_womeninroomP;
                    else
                    {
                        room.isNoWhispers();
                        resId = R.string.chatroomteaser_meninroomP;
                    }
                }
                break;
            default:
                resId = room.userCount == 1
                        ? R.string.chatroomteaser_flirterinroomS
                        : R.string.chatroomteaser_flirterinroomP;
                break;
        }
        exposedText.setText(resId);

        //--> friendText
        findViewById(R.id.chatroomteaser_sepfriends).setVisibility(GONE);
        // Active users are counted by maxUsers. The flag this returns decides whether the
        // barometer separator shows.
        nextNeeded = bindUserPics(nextNeeded ? R.id.chatroomteaser_sepfriends : 0, R.id.chatroomteaser_friendcontainer, R.id.chatroomteaser_friendcontent, R.id.chatroomteaser_friendcount, room.activeUsers, room.maxUsers, threadHandler);
        friendText.setText(room.maxUsers == 1
                ? R.string.chatroomteaser_friendsinroomS
                : R.string.chatroomteaser_friendsinroomP);

        //--> lowerText with Barometer
        View sepBarometer = findViewById(R.id.chatroomteaser_sepbarometer);
        View barometerContainer = findViewById(R.id.chatroomteaser_barometercontainer);
        // Without hasMaleFlags, both the barometer and its separator are hidden.
        if(room.hasMaleFlags())
        {
            sepBarometer.setVisibility(nextNeeded ? VISIBLE : GONE);
            barometerContainer.setVisibility(VISIBLE);
            TextView valuesBar0 = (TextView) findViewById(R.id.chatroomteaser_barometer0);
            TextView valuesBar1 = (TextView) findViewById(R.id.chatroomteaser_barometer1);
            TextView valuesBar2 = (TextView) findViewById(R.id.chatroomteaser_barometer2);
            TextView valuesBar3 = (TextView) findViewById(R.id.chatroomteaser_barometer3);

            // visibleBars counts the bars that get a 4 px right gap. Bars 0 to 2 first lose their
            // margins, because a reused card would otherwise keep the gaps from its previous room.
            int visibleBars = 0;
            ((ViewGroup.MarginLayoutParams) valuesBar0.getLayoutParams()).setMargins(0, 0, 0, 0);
            ((ViewGroup.MarginLayoutParams) valuesBar1.getLayoutParams()).setMargins(0, 0, 0, 0);
            ((ViewGroup.MarginLayoutParams) valuesBar2.getLayoutParams()).setMargins(0, 0, 0, 0);
            // In mode 3 a bar gets a gap only when it is non-empty and some bar after it is
            // non-empty, so no gap trails the last filled bar. Example: freeSlots 2, male 3,
            // female 0, other 0 gives only bar 0 a gap, so visibleBars is 1.
            if(SessionManager.getInstance().getServerMode() == 3)
            {
                if(room.freeSlots > 0 && (room.maleCount > 0 || room.femaleCount > 0 || room.otherCount > 0))
                {
                    visibleBars++;
                    ((ViewGroup.MarginLayoutParams) valuesBar0.getLayoutParams()).setMargins(0, 0, 4, 0);
                }
                if(room.maleCount > 0 && (room.femaleCount > 0 || room.otherCount > 0))
                {
                    visibleBars++;
                    ((ViewGroup.MarginLayoutParams) valuesBar1.getLayoutParams()).setMargins(0, 0, 4, 0);
                }
                if(room.femaleCount > 0 && room.otherCount > 0)
                {
                    visibleBars++;
                    ((ViewGroup.MarginLayoutParams) valuesBar2.getLayoutParams()).setMargins(0, 0, 4, 0);
                }
            }
            else if(SessionManager.getInstance().getServerMode() == 4)
            {
                // Mode 4 colours bars 1 to 3 and applies the same gap rule to its three counts.
                valuesBar1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green));
                valuesBar2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.yellow));
                valuesBar3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red));
                if(room.freeSlots > 0 && (room.gayActiveCount > 0 || room.gayActivePassiveCount > 0 || room.gayPassiveCount > 0))
                {
                    visibleBars++;
                    ((ViewGroup.MarginLayoutParams) valuesBar0.getLayoutParams()).setMargins(0, 0, 4, 0);
                }
                if(room.gayActiveCount > 0 && (room.gayActivePassiveCount > 0 || room.gayPassiveCount > 0))
                {
                    visibleBars++;
                    ((ViewGroup.MarginLayoutParams) valuesBar1.getLayoutParams()).setMargins(0, 0, 4, 0);
                }
                if(room.gayActivePassiveCount > 0 && room.gayPassiveCount > 0)
                {
                    visibleBars++;
                    ((ViewGroup.MarginLayoutParams) valuesBar2.getLayoutParams()).setMargins(0, 0, 4, 0);
                }
            }
            // Each gap is taken from the width the bars share. Each bar gets count / sortKey of
            // that width. Example: 748 - 4 * 2 = 740. With sortKey 10, freeSlots 2 gives 148 px
            // and maleCount 3 gives 222 px. When the counts sum to sortKey, the bars fill the row.
            int maxWidth = getBarMaxWidth() - 4 * visibleBars;
            valuesBar0.getLayoutParams().width = (int) ((1d / room.sortKey * maxWidth) * room.freeSlots);
            valuesBar0.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Outside modes 3 and 4 only bar 0 is sized and bars 1 to 3 keep their previous state.
            if(SessionManager.getInstance().getServerMode() == 3)
            {
                valuesBar1.getLayoutParams().width = (int) ((1d / room.sortKey * maxWidth) * room.maleCount);
                valuesBar1.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                valuesBar1.setText(room.maleCount + "");

                valuesBar2.getLayoutParams().width = (int) ((1d / room.sortKey * maxWidth) * room.femaleCount);
                valuesBar2.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                valuesBar2.setText(room.femaleCount + "");

                // The last bar gets fresh LayoutParams, which carry zero margins, so it never adds
                // a gap.
                valuesBar3.setLayoutParams(new LinearLayout.LayoutParams((int) ((1d / room.sortKey * maxWidth) * room.otherCount), ViewGroup.LayoutParams.WRAP_CONTENT));
                valuesBar3.setText(room.otherCount + "");
            }
            else if(SessionManager.getInstance().getServerMode() == 4)
            {
                valuesBar1.getLayoutParams().width = (int) ((1d / room.sortKey * maxWidth) * room.gayActiveCount);
                valuesBar1.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                valuesBar1.setText(room.gayActiveCount + "");

                valuesBar2.getLayoutParams().width = (int) ((1d / room.sortKey * maxWidth) * room.gayActivePassiveCount);
                valuesBar2.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                valuesBar2.setText(room.gayActivePassiveCount + "");

                valuesBar3.setLayoutParams(new LinearLayout.LayoutParams((int) ((1d / room.sortKey * maxWidth) * room.gayPassiveCount), ViewGroup.LayoutParams.WRAP_CONTENT));
                valuesBar3.setText(room.gayPassiveCount + "");
            }
        }
        else
        {
            sepBarometer.setVisibility(GONE);
            barometerContainer.setVisibility(GONE);
        }
    }

    @SuppressLint("SetTextI18n")
    private boolean bindUserPics(int sepId, int cotainerId, int contentId, int countId, ArrayList<Profile> profiles, int numberOfProfiles, Handler threadHandler)
    {
        boolean ret = true;
        // sepId 0 means no separator is shown or hidden for this row.
        View separator = sepId > 0 ? findViewById(sepId) : null;
        View container = findViewById(cotainerId);
        LinearLayout content = (LinearLayout) findViewById(contentId);
        TextView count = (TextView) findViewById(countId);

        if(numberOfProfiles > 0)
        {
            if(separator != null)
                separator.setVisibility(VISIBLE);

            container.setVisibility(VISIBLE);
            // The count shows numberOfProfiles, not the list size, so it can exceed the number of
            // pictures drawn.
            count.setText(numberOfProfiles + " ");

            int picsPerRow = getPicsPerRow();

            // Old pictures are removed so rebinding the card does not stack new ones after them.
            content.removeAllViews();
            int marginSize = getResources().getDimensionPixelSize(R.dimen.element_margin_quarter);
            int imageSize = getResources().getDimensionPixelSize(R.dimen.teaser_img_size);
            // Draws the smaller of the slots per row and the list size. Example: 7 slots with 12
            // profiles draws 7 images, and with 3 profiles draws 3.
            for(int i = 0; i < picsPerRow && i < profiles.size(); i++)
            {
                QuatschaImageView image = new QuatschaImageView(getContext());
                image.setThreadHandler(threadHandler);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
                // This left margin matches the one counted in getPicSize, so the row fits the
                // computed slot count.
                params.setMargins(marginSize, 0, 0, 0);
                content.addView(image, params);

                Profile profile = profiles.get(i);
                UiHelper.setGenderProfileImage(profile.getPhotoId(), profile.getUserId(), profile.getGender(), image, 1);
            }
        }
        else
        {
            ret = sepId > 0;

            if(separator != null)
                separator.setVisibility(GONE);

            container.setVisibility(GONE);
        }
        return ret;
    }
}
