/*
 * Renders one user row in a people list as a vertical LinearLayout. The constructor inflates the
 * layout, looks up every child view once and attaches click handlers. Which handlers it attaches
 * depends on the list type, which is fixed at construction. bind then fills the row from a Profile
 * each time it is called. The user field is shared state: listeners created once in initViews read
 * it when clicked, so they act on whatever profile bind stored last. showUserMenu builds a popup
 * whose actions pass freemium and billing checks before being sent on to ActionCommands, UiHelper
 * or ChatDialogs.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import app.model.BillingHelper;
import androidx.core.content.ContextCompat;
import app.billing.ActionCommands;
import app.billing.ProfileListCache;
import app.billing.SessionManager;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.InputDialogFragment;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;
import app.model.ActivityEvent;
import app.model.ConnectionUser;
import app.model.ImageRequest;
import app.model.TitledEntity;
import app.util.ChatDialogs;
import app.util.UiHelper;

// this view represents a single list item for userlists

public class PeopleListItem extends LinearLayout {
    /**
     * listType must be assigned before initViews, because initViews attaches the poke and
     * connection-request listeners only when it matches. imageHeightW becomes the edge of a
     * square, center-cropped profile image; for example, 120 gives a 120 by 120 image.
     */
    public PeopleListItem(Activity a, Handler h, int imageHeightW, int listType_) {
        super(a);
        this.setOrientation(LinearLayout.VERTICAL);                                       // rows are arranged vertical
        this.listType = listType_;
        initViews(a, h);
        this.setBackgroundResource(R.color.white);

        // imageSize is stored before the setters and layout params below read it. bind reuses it
        // to build the image request, so the cached image is looked up at the same size.
        imageSize  = imageHeightW;

        this.setImageHeigth(imageHeightW);
        this.setImageWidth(imageSize);
        // The layout params come from the inflated layout, so they exist only after initViews has
        // run. Overriding both dimensions with the same value forces a square image.
        this.profileImageView.getLayoutParams().height = imageSize;
        this.profileImageView.getLayoutParams().width = imageSize;
        this.profileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }


    /**
     * Inflating with attachToRoot true makes the layout's children children of this item. Each
     * child is then looked up once and kept in a field. The handler is passed to the image view
     * through setThreadHandler.
     */
    private void initViews(final Activity a, Handler handler) {

        LayoutInflater.from(getContext())
                      .inflate(R.layout.view_peoplelist_item, this, true); // inflate view layout

        this.nicknameView    = this.findViewById(R.id.peoplelistitem_nickname);
        this.genderView      = this.findViewById(R.id.peoplelistitem_gender);
        this.ageView         = this.findViewById(R.id.peoplelistitem_age);
        this.locationView    = this.findViewById(R.id.peoplelistitem_location);
        this.profileImageView = this.findViewById(R.id.peoplelistitem_img);
        this.profileImageView.setThreadHandler(handler);
        this.picCountView    = this.findViewById(R.id.peoplelistitem_picCount);
        this.picPhotoView    = this.findViewById(R.id.peoplelistitem_picPhoto);
        this.genderDotView   = this.findViewById(R.id.peoplelistitem_genderdot);
        this.ageDotView      = this.findViewById(R.id.peoplelistitem_agedot);
        this.verifiedSymbol  = this.findViewById(R.id.user_symbol_verified);
        // The verified symbol's visibility is decided once here, from the session's
        // isServerBlocked flag. bind only changes its selected state.
        this.verifiedSymbol.setVisibility(SessionManager.getInstance().isServerBlocked() ? VISIBLE : GONE);
        this.userTypeSymbol  = this.findViewById(R.id.user_symbol_usertype);
        this.friendSymbol    = this.findViewById(R.id.user_symbol_friend);
        this.picBatchSymbol  = this.findViewById(R.id.peoplelistitem_picBatch);
        this.pokeTextView    = this.findViewById(R.id.peoplelistitem_poketext);
        this.premiumBatchView = this.findViewById(R.id.peoplelistitem_premium_batch);

        this.menuButton = findViewById(R.id.peoplelistitem_menu);
        // The menu listener is attached for every list type. bind hides the button when the bound
        // user id is not positive, and showUserMenu reads the current user field at click time.
        this.menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserMenu(v, a);
            }
        });

        shortProfileContainer = findViewById(R.id.peoplelistitem_shortProfileContainer);
        topValueView          = this.findViewById(R.id.peoplelistitem_topValue);

        this.pokeButton          = findViewById(R.id.peoplelistitem_poke);
        this.ignoreButton        = findViewById(R.id.peoplelistitem_ignore);
        this.messageButton       = findViewById(R.id.peoplelistitem_message);

        // poke lists
        if (listType == 15 || listType == 16) {
            // These listeners read the user field when clicked instead of capturing a profile, so
            // they follow the most recent bind. They cast the activity to AppCompatActivity, so
            // list types 15 and 16 need one.
            this.pokeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionCommands.pokeUser(user, (AppCompatActivity) a, false);
                }
            });
            this.ignoreButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionCommands.ignorePoke(user, (AppCompatActivity) a);
                }
            });
            this.messageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the freemium check for feature 13 fails, the click returns early. The
                    // check receives the activity and its fragment manager. Only on success is the
                    // private message opened for the bound user id.
                    if (!UiHelper.checkFreemiumFeature(13, a,
                            ((FragmentActivity) a).getSupportFragmentManager()))
                        return;

                    UiHelper.openPrivateMessage(a, user.getUserId(), false, false, null);
                }
            });
        }

        this.acceptButton        = findViewById(R.id.peoplelistitem_accept);
        this.rejectButton        = findViewById(R.id.peoplelistitem_reject);
        // connection request list
        if (listType == 21) {
            // Accept and reject act only when the bound profile is a ConnectionUser; for any other
            // profile the click does nothing.
            this.acceptButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(user instanceof ConnectionUser))
                        return;
                    final ConnectionUser connectionUser = (ConnectionUser) user;

                    // bind paints state 3 with a green accept background, and here a click in that
                    // state is skipped. In every other state, action 1 is sent with no reason
                    // text.
                    if (connectionUser.state == 3)
                        return;

                    ActionCommands.manageActivityEvent(connectionUser,
                            1, null);
                }
            });
            this.rejectButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(user instanceof ConnectionUser))
                        return;
                    final ConnectionUser connectionUser = (ConnectionUser) user;

                    // bind paints state 4 as rejected, and reject does nothing in that state.
                    // State 2, where bind hides accept, asks for confirmation and then sends
                    // action 3. Any other state goes through the auto-accept check and then a
                    // reason dialog that sends action 2.
                    if (connectionUser.state == 4)
                        return;

                    if (connectionUser.state == 2) {
                        new ConfirmDialogFragment.ConfirmDialogBuilder().setCancelable(true)
                                .setTitleRes(R.string.activityevent_cancelinv_title)
                                .setMessageRes(R.string.activityevent_cancelinv_message)
                                .setPositiveRes(R.string.Yes)
                                .setPositiveListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActionCommands.manageActivityEvent(connectionUser,
                                                3, null);
                                    }
                                })
                                .show(((AppCompatActivity) getContext()).getSupportFragmentManager(),
                                        "");
                    } else {
                        // check if the activity event is already auto-accepted
                        final ActivityEvent ae = ProfileListCache.findItem
                                (connectionUser.activityEventId, 0);
                        // The event is looked up in ProfileListCache by the connection's
                        // activityEventId. If one is found and isGroupAccept is true, the user
                        // only gets a success notice and an event is tracked; no dialog opens and
                        // no request is sent.
                        if (ae != null && ae.isGroupAccept()) {
                            InAppNotificationView.InAppNotification.showSuccess(R.string.activityevent_autoaccepted);
                            QuatschaApp.trackEvent("activityevent", "manage_reject_autoaccepted", "", 0L);
                            return;
                        }

                        // Whatever the user types is passed to manageActivityEvent as the reason.
                        // The dialog message embeds the bound user's nickname.
                        new InputDialogFragment.InputDialogBuilder().setCancelable(true)
                                .setHintRes(R.string.activityevent_reject_reason)
                                .setTitleRes(R.string.activityevent_reject_title)
                                .setPositiveRes(R.string.Yes)
                                .setMessage(getContext().getString(
                                        R.string.activityevent_reject_message,
                                        user.getNickname())
                                )
                                .setListener(new InputDialogFragment.InputListener() {
                                    @Override
                                    public void onInput(String input) {
                                        ActionCommands.manageActivityEvent(connectionUser,
                                                2, input);
                                    }
                                })
                                .show(((AppCompatActivity) getContext())
                                        .getSupportFragmentManager(), "");
                    }
                }
            });
        }
    }

    /**
     * bind stores the profile for later clicks, then sets the text, badges, list-type controls and
     * image. With useMemoryCache true and a non-zero photo id, only the image loader's memory
     * cache is consulted, and a miss clears the image. Otherwise, including a zero photo id,
     * loading is handed to UiHelper.setProfileImage.
     */
    @SuppressLint("SetTextI18n")
    public void bind(Profile u, boolean useMemoryCache) {
        // this sets both the icon and the text of the PeopleListItem
        this.user = u;
        // The menu button is shown only for a positive user id, so an unsaved or placeholder
        // profile gets no menu from this row.
        if (this.user.getUserId() > 0)
            this.menuButton.setVisibility(VISIBLE);
        else
            this.menuButton.setVisibility(GONE);

        // marquee replaces the nickname with asterisks, and blur adds bit 4 to the image flags.
        // Both are set together, only when the freemium check fails: feature 8 for list type 8, or
        // feature 13 for list types 15 and 16.
        boolean marquee = false, blur = false;
        int flags = 0;

        if (this.listType == 8) {
            // check if user is allowed to use this feature
            if (!UiHelper.checkFreemiumFeature(8, null,
                    null, false)) {
                marquee = true; blur = true;
                // sortKey is written on the profile object itself, so the change outlasts this
                // row's display.
                u.sortKey = 4;
            }
        }
        if (this.listType == 15 ||
                this.listType == 16) {
            // check if user is allowed to use this feature
            if (!UiHelper.checkFreemiumFeature(13, null,
                    null, false)) {
                marquee = true; blur = true;
                u.sortKey = 4;
            }
        }

        String nickname = marquee ? "****" : u.getNickname();
        // An age of zero or below gives an empty string. That empty text also hides the gender dot
        // a few lines down.
        String ageString = u.getAge() > 0 ? u.getAge() + "" : "";

        if (blur) {
            flags |= 4;
        }

        nicknameView.setText(nickname);
        genderView.setText(UiHelper.getGenderShortLabel(u.getGender(), getContext())
                .toUpperCase());
        ageView.setText(ageString);
        locationView.setText(u.getLocationName());
        // The dots are derived from the text just set. The gender dot needs both gender and age
        // text; the age dot needs location text. For example, age 0 with a location set shows only
        // the age dot.
        genderDotView.setVisibility(genderView.getText()
                .length() == 0 || ageView.getText()
                .length() == 0 ? GONE : VISIBLE);
        ageDotView.setVisibility(locationView.getText()
                .length() == 0 ? GONE : VISIBLE);

        // Both buttons are made visible first, so a row previously bound to a state-2 user does
        // not keep accept hidden. Colours: state 3 gives green accept and grey-red reject, state 4
        // gives red reject and grey-green accept, state 2 hides accept, and any other state makes
        // both grey.
        if (this.listType == 21) {
            // show accept and reject button and adjust color depending on the state of the activityevent
            acceptButton.setVisibility(VISIBLE);
            rejectButton.setVisibility(VISIBLE);
            if (u instanceof ConnectionUser) {
                int state = ((ConnectionUser) u).state;

                if (state == 3) {
                    acceptButton.setBackgroundResource(R.drawable.nd_circle_green);
                    rejectButton.setBackgroundResource(R.drawable.nd_circle_grey_red);
                }else if (state == 4) {
                    rejectButton.setBackgroundResource(R.drawable.nd_circle_red);
                    acceptButton.setBackgroundResource(R.drawable.nd_circle_grey_green);
                }else if (state == 2) {
                    acceptButton.setVisibility(GONE);
                } else {
                    rejectButton.setBackgroundResource(R.drawable.nd_circle_grey_red);
                    acceptButton.setBackgroundResource(R.drawable.nd_circle_grey_green);
                }
            }
            // Both buttons get 15dp of padding on every side, converted with dpToPx and applied
            // again on every bind.
            acceptButton.setPadding(
                    UiHelper.dpToPx(15),
                    UiHelper.dpToPx(15),
                    UiHelper.dpToPx(15),
                    UiHelper.dpToPx(15));
            rejectButton.setPadding(
                    UiHelper.dpToPx(15),
                    UiHelper.dpToPx(15),
                    UiHelper.dpToPx(15),
                    UiHelper.dpToPx(15));

        } else if (this.listType == 22) {
            // List type 22 replaces the short profile with title2. The cast requires every profile
            // in this list to be a TitledEntity; any other profile throws ClassCastException.
            shortProfileContainer.setVisibility(GONE);
            topValueView.setVisibility(VISIBLE);

            final TitledEntity titledEntity = (TitledEntity)u;
            topValueView.setText(titledEntity.title2);
        } else if (this.listType == 15 ||
                this.listType == 16) { // if there we are in the pokelists...

            // In the poke lists, a user for whom isPinned is true gets only the message button.
            // Everyone else gets poke and ignore instead.
            final boolean hasPoked = u.isPinned();
            if (hasPoked) {
                pokeButton.setVisibility(GONE);
                ignoreButton.setVisibility(GONE);
                messageButton.setVisibility(VISIBLE);
            } else {
                pokeButton.setVisibility(VISIBLE);
                ignoreButton.setVisibility(VISIBLE);
                messageButton.setVisibility(GONE);
            }

            pokeTextView.setVisibility(GONE);
        } else {
            // Match text shows when isPinned and isRecommended both hold, and the poke-me text
            // shows when only isRecommended holds. The order matters because a match also
            // satisfies the second test.
            if (u.isPinned() && u.isRecommended()) { // both users poked each other
                pokeTextView.setVisibility(VISIBLE);
                pokeTextView.setText(R.string.profile_pokematch);
                pokeTextView.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.darkred_lesstransparent));
            } else if (u.isRecommended()) { // the user poked the current user
                pokeTextView.setVisibility(VISIBLE);
                pokeTextView.setText(R.string.profile_pokeme);
                pokeTextView.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.yellow_lesstransparent));
            } else {
                pokeTextView.setVisibility(GONE);
            }
        }

        // When billing is disabled, the premium batch view is not touched. It keeps the visibility
        // it got from the layout or from an earlier bind.
        if (BillingHelper.isBillingEnabled()) {
            // Show icon for premium picture batches
            if (u.isHighlighted())
                premiumBatchView.setVisibility(VISIBLE);
            else
                premiumBatchView.setVisibility(GONE);
        }

        if (u.hasAnyBadge()) {
            this.picBatchSymbol.setVisibility(VISIBLE);
            this.picBatchSymbol.setImageResource(u.getBadgeIcon(true));
        } else {
            this.picBatchSymbol.setVisibility(GONE);
        }

        // The number shown next to the photo icon is getLastOnline() whenever that value is
        // positive. For example, 5 shows "5", and 0 hides both views.
        if (u.getLastOnline() > 0) { // at least one pic so show number of pics.
            this.picCountView.setVisibility(VISIBLE);
            this.picPhotoView.setVisibility(VISIBLE);
            this.picCountView.setText(u.getLastOnline() + "");
        } else {
            this.picCountView.setVisibility(GONE);
            this.picPhotoView.setVisibility(GONE);
        }

        // The verified symbol's selected state follows isMuted. The friend icon is set from
        // isVerified.
        this.verifiedSymbol.setSelected(u.isMuted());
        this.userTypeSymbol.setImageResource(u.getSocialIcon(false));
        UiHelper.setFriendIcon(this.friendSymbol, getResources(), u.isVerified());

        // load profile pic
        if (useMemoryCache) {
            if (u.getPhotoId() != 0) {
                // The request is used here only to get its cache key. It carries the same server
                // kind, photo id, square imageSize and flags that this row's image uses.
                ImageRequest req = new ImageRequest(SessionManager.getInstance().getServerKind(),
                        u.getPhotoId(), MultimediaContentType.ProfileImage,
                        imageSize, imageSize, 1, u.getUserId(),
                        null, 0, flags);

                CacheableBitmapDrawable file = QuatschaApp.getImageLoader().getFromMemoryCache(req.getCacheKey());
                if (file != null) {
                    setImage(file);
                } else {
                    // On a cache miss, the image view is cleared so the previous profile's picture
                    // does not stay visible. Nothing is loaded on this path.
                    setImage(null);
                }
            } else {
                UiHelper.setProfileImage(u, this.profileImageView, 2, flags);
            }
        } else {
            UiHelper.setProfileImage(u, this.profileImageView, 2, flags);
        }
    }

    /**
     * A new popup is built on every call, with three entries chosen from the bound user: add or
     * remove friend based on isVerified, a private message, and block or unblock based on
     * isFavorite. A click first repeats the list-type freemium check, then the billing check. If
     * either check stops it, the click returns false without acting; otherwise it dispatches on
     * the item id.
     */
    public void showUserMenu(View anchor, final Activity a) {
        if (this.user == null)
            return;

        final PopupMenu popup = new PopupMenu(a, anchor);
        Menu menu = popup.getMenu();

        if (this.user.isVerified())
            menu.add(0, R.id.peopleListMenu_removeFriend, 0, R.string.cmd_friend_del);
        else
            menu.add(0, R.id.peopleListMenu_addFriend, 0, R.string.cmd_friend_add);

        menu.add(0, R.id.peopleListMenu_privMsg, 0, R.string.entermsg_title_whisper);

        if (this.user.isFavorite())
            menu.add(0, R.id.peopleListMenu_unblockUser, 0, R.string.cmd_unblock);
        else
            menu.add(0, R.id.peopleListMenu_blockUser, 0, R.string.cmd_block);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (listType == 8 && !UiHelper.checkFreemiumFeature
                        (8, a,
                                ((FragmentActivity) a).getSupportFragmentManager())) {
                    return false;
                }
                if ((listType == 15 ||
                        listType == 16)
                        && !UiHelper.checkFreemiumFeature
                        (13, a,
                                ((FragmentActivity) a).getSupportFragmentManager())) {
                    return false;
                }

                // When needsBillingCheck is true, an event is tracked and UiHelper.openUpgrade is
                // called in place of the chosen menu action.
                if (BillingHelper.needsBillingCheck()) {
                    QuatschaApp.trackEvent("billing",
                            "openBillingMenuCheckBilling", "", 0L);
                    UiHelper.openUpgrade(a);
                    return false;
                }

                if (item.getItemId() == R.id.peopleListMenu_addFriend)
                    ActionCommands.addFriend(user, (FragmentActivity) a);
                else if (item.getItemId() == R.id.peopleListMenu_removeFriend)
                    ActionCommands.removeFriend(user);
                else if (item.getItemId() == R.id.peopleListMenu_privMsg)
                    UiHelper.openPrivateMessage(a, user.getUserId(), false, false, null);
                else if (item.getItemId() == R.id.peopleListMenu_blockUser)
                    ChatDialogs.showBlockDialog(((FragmentActivity) a)
                            .getSupportFragmentManager(), user);
                else if (item.getItemId() == R.id.peopleListMenu_unblockUser)
                    ActionCommands.unblockUser(user);

                return true;
            }
        });

        popup.show();
    }

    public QuatschaImageView getProfilImageView() {
        return this.profileImageView;
    }
    public Profile getUser() { return this.user; }

    public void setImage(CacheableBitmapDrawable resId) {
        // this sets just the image
        this.profileImageView.setImageDrawable(resId);
    }
    /**
     * Both setters forward to the image view's initial size. The constructor passes the same value
     * to each.
     */
    public void setImageHeigth(int imageHeightW) { this.profileImageView.setInitialHeight(imageHeightW); }
    public void setImageWidth(int imageHeightW) { this.profileImageView.setInitialWidth(imageHeightW); }




    /**
     * The profile last given to bind. It is null before the first bind, which makes showUserMenu
     * return at once.
     */
    private    Profile user;

    private TextView nicknameView;
    private TextView genderView;
    private TextView ageView;
    private TextView locationView;
    private QuatschaImageView profileImageView;
    private TextView picCountView;


    private View picPhotoView;
    private View genderDotView;
    private View ageDotView;

    private ImageView verifiedSymbol;
    private ImageView userTypeSymbol;
    private ImageView friendSymbol;
    private ImageView picBatchSymbol;

    private TextView  pokeTextView;
    private View      premiumBatchView;

    private ImageView menuButton;

    /**
     * Edge length of the square profile image in pixels, the same value as the constructor's
     * imageHeightW.
     */
    private int imageSize;

    private View shortProfileContainer;
    private TextView topValueView;

    private View   pokeButton;
    private View   ignoreButton;
    private View   messageButton;

    private ImageView   acceptButton;
    private ImageView   rejectButton;

    /**
     * Set once in the constructor. It decides which listeners initViews attaches and which
     * branches bind and showUserMenu take.
     */
    private int listType;
}
