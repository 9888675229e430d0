/*
 * Displays one user in a selectable user list. The constructor inflates the layout, keeps its
 * views and stores a handler for the picture. bind fills in name, picture, gender, age, location,
 * separator dots and badges from a Profile. For a non-zero list type, bind also stores the
 * profile, the ChatUser's role as group id and the list type, and wires a menu button that shows
 * either a notice or showThrowMenu. Selection and divider state are set separately through the
 * public setters.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import app.billing.ActionCommands;
import app.billing.SessionManager;
import app.util.UiHelper;

public class UserSelectRow extends RelativeLayout {
    public UserSelectRow(Context context, Handler h) {
        super(context);

        // inflate with a non-null root and no attach flag attaches the layout to this row and
        // returns the row itself. The lookups below therefore search this row's children.
        View view = LayoutInflater.from(context).inflate(R.layout.view_userselectrow, this);

        this.nameView     = view.findViewById(R.id.usrow_name);
        this.genderView   = view.findViewById(R.id.usrow_gender);
        this.ageView      = view.findViewById(R.id.usrow_age);
        this.locationView = view.findViewById(R.id.usrow_location);
        this.profilePicView = view.findViewById(R.id.usrow_profilepic);
        this.onlineDot    = view.findViewById(R.id.usrow_online);
        this.verifiedDot  = view.findViewById(R.id.usrow_dot_verified);
        this.friendDot    = view.findViewById(R.id.usrow_dot_friend);
        this.userTypeDot  = view.findViewById(R.id.usrow_dot_usertype);
        this.batchSymbol  = view.findViewById(R.id.usrow_batch);
        this.dot1         = view.findViewById(R.id.usrow_dot1);
        this.dot2         = view.findViewById(R.id.usrow_dot2);
        this.dot3         = view.findViewById(R.id.usrow_dot3);
        this.dividerView  = view.findViewById(R.id.usrow_divider);
        this.selectedMarker = view.findViewById(R.id.usrow_selected);

        this.menuButton = view.findViewById(R.id.usrow_menu);

        this.handler = h;
    }

    public void setFriendSelected(boolean selected) { this.friendDot.setSelected(selected); }
    public void setVerifiedSelected(boolean selected) { this.verifiedDot.setSelected(selected); }

    @SuppressLint("SetTextI18n")
    public void bind(final Profile u, int listType, final ChatUser cu) {
        // this sets both the icon and the text of the row
        this.setName(u.getNickname());
        this.setProfilePic(u);
        this.setVerifiedSelected(u.isMuted());
        this.setFriendSelected(u.isVerified());
        this.userTypeDot.setImageResource(u.getMarkerDrawable());

        // Each field is hidden when its value is unknown: gender when it is Unknown, age when it
        // is not positive, and location when its id is not positive.
        if (u.getGender() != Profile.Gender.Unknown) {
            this.genderView.setText(u.getGenderAbbrev());
            this.genderView.setVisibility(VISIBLE);
        } else {
            this.genderView.setVisibility(GONE);
        }

        final int age = u.getAge();
        if (age > 0) {
            this.ageView.setText("" + age);
            this.ageView.setVisibility(VISIBLE);
        } else {
            this.ageView.setVisibility(GONE);
        }

        if (u.getLocationId() > 0) {
            this.locationView.setText(u.getLocationName());
            this.locationView.setVisibility(VISIBLE);
        } else {
            this.locationView.setVisibility(GONE);
        }

        // dot1 needs both a positive age and a known gender. dot2 needs a positive location id and
        // a known gender, so with an unknown gender and a set location it stays hidden.
        dot1.setVisibility(age > 0 && u.getGender() != Profile.Gender.Unknown ? VISIBLE : GONE);
        dot2.setVisibility(u.getLocationId() > 0 && u.getGender() != Profile.Gender.Unknown ? VISIBLE : GONE);

        // isLocked controls both dot3 and the online marker together.
        if (u.isLocked()) {
            dot3.setVisibility(VISIBLE);
            onlineDot.setVisibility(VISIBLE);
        } else {
            dot3.setVisibility(GONE);
            onlineDot.setVisibility(GONE);
        }
        if (u.hasAnyBadge()) {
            this.batchSymbol.setVisibility(VISIBLE);
            this.batchSymbol.setImageResource(u.getBadgeIcon(true));
        } else {
            this.batchSymbol.setVisibility(GONE);
        }

        // only for chat and throw user...
        if (listType != 0) {
            // With listType 0 this block is skipped. user, groupId and listType then keep the
            // values from an earlier bind, and the menu button keeps its earlier visibility and
            // listener.
            this.user = u;
            this.groupId = cu.getRole();
            this.listType = listType;

            // The menu is hidden only when the ChatUser is a guest and the profile is the
            // session's own user. Any other combination shows it.
            if (!cu.isGuest() || u.getUserId() != SessionManager.getInstance()
                    .getUserId()) {
                menuButton.setVisibility(VISIBLE);
            } else {
                menuButton.setVisibility(GONE);
            }
            selectedMarker.setVisibility(GONE);

            // The listener captures cu, so a click checks hasRating on the ChatUser given to this
            // bind. If it is true, a notice appears instead of the menu.
            menuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cu.hasRating()) {
                        InAppNotificationView.InAppNotification.showSuccess(R.string.activityevent_connectedgroup_message);
                        return;
                    }
                    showThrowMenu(view, UserSelectRow.this.getContext());
                }
            });
        }
    }

    public void setDividerVisible(boolean visible) {
        this.dividerView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Does nothing when no user is stored or the list type is not 2. Otherwise its single entry
     * calls throwUser with the stored groupId and a one-element array holding the user's id.
     */
    public void showThrowMenu(View anchor, Context ctx) {
        if (this.user == null)
            return;

        if (this.listType == 2) {
            final PopupMenu popup = new PopupMenu(ctx, anchor);
            Menu menu = popup.getMenu();

            menu.add(0, R.id.groupuserlist_throw, 0, R.string.groupoption_throwuser);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.groupuserlist_throw)
                        ActionCommands.throwUser(groupId, new int[] {user.getUserId()});

                    return true;
                }
            });

            popup.show();
        }
    }

    public void setIsSelected(boolean b) {
        selectedMarker.setVisibility(b ? VISIBLE : GONE);
    }

    public void setName(String nick) { this.nameView.setText(nick); }

    /**
     * The handler is set again and the picture made visible on every call, so a view a caller hid
     * reappears on the next bind.
     */
    public void setProfilePic(Profile u) {
        this.profilePicView.setThreadHandler(this.handler);
        this.profilePicView.setVisibility(View.VISIBLE);
        // load profile pic
        UiHelper.setProfileImage(u, this.profilePicView, 1);
    }

    /**
     * The ChatUser role from the last bind with a non-zero list type, passed to throwUser as the
     * group id.
     */
    private int groupId;
    private Profile user;
    private int listType;

    private ImageView userTypeDot;
    private ImageView batchSymbol;
    private View onlineDot;
    private View verifiedDot;
    private View friendDot;
    private TextView nameView;
    private TextView genderView;
    private TextView ageView;
    private TextView locationView;
    private QuatschaImageView profilePicView;
    private View dot1;
    private View dot2;
    private View dot3;
    private View dividerView;
    private View selectedMarker;

    private View menuButton;

    private Handler handler;
}
