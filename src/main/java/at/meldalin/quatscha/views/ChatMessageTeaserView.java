/*
 * Rotates through a list of members, showing each one's nickname, a profile image and status text
 * with BB code and emoticons rendered. The cycle runs through the handler: message 1 starts a
 * fade-out. When the fade-out ends, the listener advances currentIndex (wrapping to 0), shows the
 * next member, fades in and sends message 1 again 4000 ms later. setTeasers restarts the cycle at
 * index 0, and a null or empty list hides the view.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.MemberInfo;
import at.meldalin.quatscha.erotiknd.R;

import app.util.BbCodeParser;
import app.util.UiHelper;

import java.util.ArrayList;

public class ChatMessageTeaserView extends RelativeLayout
{
    private TextView nicknameView;
    private TextView messageView;
    private QuatschaImageView imageView;
    private ArrayList<MemberInfo> teasers;
    /**
     * A Handler made without a Looper argument binds to the looper of the thread that creates the
     * view, so its messages touch the views on that thread.
     */
    private final TeaserHandler teaserHandler = new TeaserHandler(getContext());
    /**
     * Index into teasers of the member now on screen; setTeasers resets it to 0.
     */
    private int currentIndex = 0;

    public ChatMessageTeaserView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_chatmsg_teaser, this);

        nicknameView = (TextView) findViewById(R.id.peopleteaser_nickname);
        messageView = (TextView) findViewById(R.id.peopleteaser_message);
        imageView = (QuatschaImageView) findViewById(R.id.peopleteaser_img);
    }

    private void showCurrentTeaser()
    {
        if (teasers == null || teasers.size() == 0) {
            // An empty list stops the cycle: pending fade messages are removed and the current
            // animation is cleared.
            teaserHandler.removeMessages(1);
            setAnimation(null);
            return;
        }

        MemberInfo info = teasers.get(currentIndex);

        Spannable str = BbCodeParser.parse(info.statusText).toSpannable();
        Spannable bemoLine = UiHelper.addEmoticons(QuatschaApp.getAppContext(), str);
        messageView.setText(bemoLine);
        nicknameView.setText(info.displayName);
        imageView.setThreadHandler(teaserHandler);
        UiHelper.setGenderProfileImage(info.rank, info.level, info.role, imageView, 1);
    }

    public boolean setTeasers(ArrayList<MemberInfo> teasers)
    {
        this.teasers = teasers;
        currentIndex = 0;
        // Removes any fade message still queued for the old list, so it does not start on the new
        // one.
        teaserHandler.removeMessages(1);
        setAnimation(null);

        if (teasers == null || teasers.size() <= 0) {
            setVisibility(GONE);
            // Returns whether anything is shown; false means the view is now GONE.
            return false;
        }
        else {

            this.setVisibility(VISIBLE);
            showCurrentTeaser();
            // The first fade-out starts 4000 ms after the first member appears.
            teaserHandler.sendEmptyMessageDelayed(1, 4000);
            return true;
        }
    }

    private final Animation.AnimationListener fadeListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationEnd(Animation animation)
        {
            currentIndex++;

            // Wraps around, so with 3 members the order is 0, 1, 2, 0.
            if (currentIndex >= teasers.size()) {
                currentIndex = 0;
            }

            showCurrentTeaser();
            // The fade-in is loaded fresh each time and set on the view before it starts.
            Animation fadein = AnimationUtils.loadAnimation(getContext(), R.anim.fadein_teaser);
            setAnimation(fadein);
            fadein.start();
            // Scheduled only when a fade-out has ended, so the time between members is 4000 ms
            // plus the fade durations.
            teaserHandler.sendEmptyMessageDelayed(1, 4000);
        }

        @Override
        public void onAnimationRepeat(Animation arg0)
        {
        }

        @Override
        public void onAnimationStart(Animation arg0)
        {
        }
    };



    private class TeaserHandler extends Handler
    {

        public TeaserHandler(Context context)
        {
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // Only what 1 is used; any other message is ignored.
            if (msg.what == 1) {
                Animation fadeout = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout_teaser);
                startAnimation(fadeout);
                // fadeListener moves on to the next member when this fade-out ends.
                fadeout.setAnimationListener(fadeListener);
            }

        }
    }
}
