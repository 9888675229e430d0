/*
 * Shows profiles as large cards in a list with a spacer at each end, sized so that a single card
 * sits in the middle of the display. Profiles are held in a list that starts null, grows through
 * addUser and is dropped by clearUsers. Adapter positions are one higher than list indices because
 * of the leading spacer. Each card is bound through a cached ViewHolder, and its friend and
 * message buttons look up the profile again when tapped. Avatar update events are matched by user
 * id, applied to the stored profile and followed by a redraw.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.QuatschaImageView;

import app.billing.ActionCommands;
import app.billing.Logger;
import app.events.AvatarUpdateEvent;
import app.util.ConnectionHelper;
import app.util.UiHelper;

import java.util.ArrayList;

public class UserListLargeAdapter extends BaseAdapter {
    private ArrayList<Profile> users = null;
    private LayoutInflater inflater;
    private Activity activity;
    private boolean showActions;
    /**
     * Created on the constructing thread's looper and handed to every card image.
     */
    private Handler handler = new Handler();
    private int imageSize;
    private int sidePadding;
    private View spacerView;
    private int itemSizeWithMargin;

    @SuppressLint("NewApi")
    public UserListLargeAdapter(final Activity c, final ConnectionHelper conHelper, final boolean showActions) {
        this.activity = c;
        this.showActions = showActions;
        inflater = (LayoutInflater) c.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        imageSize = c.getResources().getDimensionPixelSize(R.dimen.img_size_userlistlargeimage);
        int width2 = UiHelper.getDisplayWidth(c);
        itemSizeWithMargin = c.getResources().getDimensionPixelSize(R.dimen.img_size_userlistlargewithmargin);
        // Half of the width left beside one card; e.g. a 1080px display and a 600px item give
        // 240px, so the end spacers centre the first and last cards.
        sidePadding = (width2 - itemSizeWithMargin) / 2;
        spacerView = new View(c);
        spacerView.setLayoutParams(new ViewGroup.LayoutParams(sidePadding, 1));
    }

    public void addUser(Profile user) {
        if (users == null)
            users = new ArrayList<Profile>();

        users.add(user);
    }

    public void clearUsers() {
        // Nulling the list makes getCount 0, so even the spacers disappear until addUser adds a
        // profile.
        users = null;
    }

    @Override
    public int getCount() {
        // Two extra positions hold the spacers; e.g. 3 users give 5 positions, with users at 1 to
        // 3 and spacers at 0 and 4.
        return users == null ? 0 : users.size() + 2;
    }

    @Override
    public Profile getItem(int position) {
        // Maps position p to users[p-1]; both spacer positions return null, the last one because
        // it equals size+1.
        if (users != null && position != 0 && position <= users.size())
            return users.get(position - 1);

        return null;
    }

    public int getItemSizeWithMargin() {
        return itemSizeWithMargin;
    }

    public int getSidePadding() {
        return sidePadding;
    }

    public Profile findUserById(int userId) {
        try {
            // Walks only the user positions between the spacers; any exception, such as one from a
            // null entry, is swallowed and ends the search with null.
            for (int i = 1; i < getCount() - 1; i++) {
                Profile user = getItem(i);
                if (user.getUserId() == userId)
                    return user;
            }
        } catch (Exception e) {
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses getCount, so with zero users both position 0 and position 1 are spacers.
        if (position == 0 || position == getCount() - 1)
            return 0;
        return 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 0) {
            return spacerView;
        }
        ViewHolder holder;
        // Views without a tag are inflated fresh and given a holder, so later binds of the same
        // view skip the findViewById lookups.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.view_userlist_item_large, parent, false);
            holder = new ViewHolder();
            holder.image = ((QuatschaImageView) convertView.findViewById(R.id.quatscha_imageview));
            holder.verifiedIcon = (ImageView) convertView.findViewById(R.id.user_symbol_verified);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.user_symbol_usertype);
            holder.friendIcon = (ImageView) convertView.findViewById(R.id.user_symbol_friend);
            holder.nickname = (TextView) convertView.findViewById(R.id.horiuserlist_nickname);
            holder.gender = (TextView) convertView.findViewById(R.id.horiuserlist_gender);
            holder.age = (TextView) convertView.findViewById(R.id.horiuserlist_age);
            holder.location = (TextView) convertView.findViewById(R.id.horiuserlist_location);
            holder.onlineStatus = (TextView) convertView.findViewById(R.id.horiuserlist_online);
            holder.dot1 = convertView.findViewById(R.id.horiuserlist_dot1);
            holder.dot2 = convertView.findViewById(R.id.horiuserlist_dot2);
            holder.dot3 = convertView.findViewById(R.id.horiuserlist_dot3);
            holder.leftButton = (TextView) convertView.findViewById(R.id.button_left);
            holder.rightButton = (TextView) convertView.findViewById(R.id.button_right);
            holder.buttonsContainer = convertView.findViewById(R.id.userlist_buttons);
            holder.buttonsSeparator = convertView.findViewById(R.id.userlist_buttons_separator);
            holder.batchIcon = (ImageView) convertView.findViewById(R.id.useritem_batch);
            holder.pokeText = (TextView) convertView.findViewById(R.id.horiuserlist_poketext);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Profile user = getItem(position);

        // Control GUI actions
        holder.leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The profile is fetched again at click time, so the action applies to whatever
                // profile holds this position then.
                Profile user = getItem(position);
                // isVerified decides the action: true removes the friend and false adds one,
                // matching the label set below.
                if (user.isVerified())
                    ActionCommands.removeFriend(user);
                else
                    ActionCommands.addFriend(user, (FragmentActivity) activity);
            }
        });
        holder.leftButton.setText(user.isVerified() ? R.string.chatroom_removefriend : R.string.chatroom_addfriend);
        holder.rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UiHelper.openPrivateMessage(activity, getItem(position).getUserId(), false, false, null);
            }
        });

        // Profile image
        holder.image.setThreadHandler(handler);
        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The image is imageSize wide and two thirds as tall, using integer division; e.g. 300
        // gives 300x200.
        holder.image.setInitialHeight((imageSize * 2) / 3);
        holder.image.setInitialWidth(imageSize);
        holder.image.getLayoutParams().width = imageSize;
        holder.image.getLayoutParams().height = ((imageSize * 2) / 3);
        UiHelper.setProfileImage(user, holder.image, 2);

        holder.verifiedIcon.setSelected(user.isMuted());
        holder.typeIcon.setImageResource(user.getSocialIcon(false));
        UiHelper.setFriendIcon(holder.friendIcon, activity.getResources(), user.isVerified());
        holder.nickname.setText(user.getNickname());
        Profile.Gender gender = user.getGender();
        holder.gender.setText(user.getGenderAbbrev().toUpperCase());
        int age = user.getAge();
        // dot1 shows only when both age and gender are known.
        holder.dot1.setVisibility(age > 0 && gender != Profile.Gender.Unknown ? View.VISIBLE : View.GONE);
        // && binds tighter than ||, so dot2 is hidden when age and gender are both unknown, or
        // whenever the location id is 0 or less.
        holder.dot2.setVisibility(age <= 0 && gender == Profile.Gender.Unknown || user.getLocationId() <= 0 ? View.GONE
                : View.VISIBLE);
        // dot3 is hidden when age, gender and location are all missing, or when isLocked is false,
        // the same flag that shows onlineStatus below.
        holder.dot3.setVisibility(age <= 0 && gender == Profile.Gender.Unknown && user.getLocationId() <= 0 || !user.isLocked() ? View.GONE
                : View.VISIBLE);
        holder.onlineStatus.setVisibility(user.isLocked() ? View.VISIBLE : View.GONE);
        // Ages of 0 or less show an empty string rather than a number.
        holder.age.setText(age > 0 ? age + "" : "");
        holder.location.setText(user.getLocationName());
        holder.buttonsContainer.setVisibility(showActions ? View.VISIBLE : View.GONE);
        holder.buttonsSeparator.setVisibility(showActions ? View.VISIBLE : View.GONE);
        if (user.hasAnyBadge()) {
            holder.batchIcon.setVisibility(View.VISIBLE);
            holder.batchIcon.setImageResource(user.getBadgeIcon(true));
        } else {
            holder.batchIcon.setVisibility(View.GONE);
        }
        // Pinned and recommended together get the match label on dark red, recommended alone gets
        // the other label on yellow, and otherwise the text is hidden.
        if (user.isPinned() && user.isRecommended()) {
            holder.pokeText.setVisibility(View.VISIBLE);
            holder.pokeText.setText(R.string.profile_pokematch);
            holder.pokeText.setBackgroundColor(activity.getResources().getColor(R.color.darkred_lesstransparent));
        } else if (user.isRecommended()) {
            holder.pokeText.setVisibility(View.VISIBLE);
            holder.pokeText.setText(R.string.profile_pokeme);
            holder.pokeText.setBackgroundColor(activity.getResources().getColor(R.color.yellow_lesstransparent));
        } else {
            holder.pokeText.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches a card's child views so that rebinding does not repeat the lookups.
     */
    private static class ViewHolder {
        public ImageView verifiedIcon;
        public ImageView typeIcon;
        public ImageView friendIcon;
        public ImageView batchIcon;
        public TextView nickname;
        public TextView gender;
        public TextView age;
        public TextView location;
        public TextView onlineStatus;
        public View dot1, dot2, dot3;
        public TextView leftButton;
        public TextView rightButton;
        public QuatschaImageView image;
        public View buttonsContainer;
        public View buttonsSeparator;
        public TextView pokeText;
    }

    public ArrayList<Profile> getUsers() {
        // Returns the live list, or null after clearUsers.
        return users;
    }

    public int indexOfUser(final Profile user) {
        // The result is a list index; the matching adapter position is one higher because of the
        // leading spacer.
        return users == null ? -1 : users.indexOf(user);
    }

    // RECEIVE AVATAR UPDATE EVENTS
    public void onEventMainThread(AvatarUpdateEvent e) {
        // Only profiles currently in the list are updated; unknown ids are ignored and cause no
        // redraw.
        Profile user = findUserById(e.getUserId());
        if (user != null) {
            e.applyTo(user);
            notifyDataSetChanged();
            Logger.logInfo("LOCATION: AdapaerLarge user=" + user + ", nick=" + user.getNickname() + ", exposed=" + user.isFlirter());
        }
    }
}
