/*
 * Binds one activity event to a reused list row and handles the actions the row offers. bind fills
 * in the title, category and location line, an HTML description that collapses to four lines,
 * owner details, an interest summary, expiry text, a state-dependent action button and up to two
 * rows of teaser profile pictures. The same holder is reused for different events, so bind resets
 * margins, backgrounds, visibilities, layout rules and the teaser container before it applies the
 * new event's values. Several actions call ActionCommands with a ResultCallback. On success, those
 * callbacks write the new myState onto the event and post a ConnectionStateEvent on the default
 * EventBus.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.CreateActivityEventActivity;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.QuatschaImageView;

import app.billing.ActionCommands;
import app.billing.ChatCategoryProvider;
import app.billing.ProfileListCache;
import app.billing.ServerCache;
import app.billing.SessionManager;
import app.dialogs.CheckBoxDialog;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.InputDialogFragment;
import app.events.ConnectionStateEvent;
import app.model.ActivityEvent;
import app.request.SessionCheckRequest;
import app.request.ValueRequest;
import app.util.UiHelper;
import network.ResponseEvent;
import network.ResultCallback;

import com.google.android.material.snackbar.Snackbar;

import de.greenrobot.event.EventBus;

/**
 * Holds the looked-up child views of one row. All per-event state comes from the ActivityEvent
 * passed to bind, and click listeners capture that event, so each bind replaces the listeners from
 * the previous one.
 */
public class ActivityEventViewHolder extends RecyclerView.ViewHolder {

    /**
     * Used for string and dimension lookups, to build teaser image views and to start activities.
     * It must be an AppCompatActivity for the dialogs, which cast it to get a fragment manager.
     */
    private final Context context;
    /**
     * Given to every QuatschaImageView this holder touches, both the owner picture and each teaser
     * image, through setThreadHandler.
     */
    private final Handler handler;

    private final TextView interestCountView;
    private final TextView expireTimeView;
    private final TextView locationView;
    private final TextView ownerLocationView;
    private final TextView ownerAgeView;
    private final TextView ownerGenderView;
    private final TextView ownerNickView;
    private final QuatschaImageView ownerPicView;
    private final View menuView;
    private final Button editButton;
    private final Button actionButton;
    private final LinearLayout teaserListLayout;
    private final TextView timeView;
    private final TextView descView;
    private final TextView titleView;
    private final View moreView;
    private final View backgroundView;
    private final View foregroundView;
    private final ImageView categoryImageView;
    private final View areaView;


    /**
     * Looks up every child view once so that bind never calls findViewById again for a reused row.
     * A missing id in the row layout leaves a field null and fails at its first use in bind.
     */
    public ActivityEventViewHolder(View view, Handler handler, Context context) {
        super(view);
        this.handler = handler;
        this.context = context;

        titleView = view.findViewById(R.id.ae_title);
        descView = view.findViewById(R.id.ae_desc);
        timeView = view.findViewById(R.id.ae_time);
        locationView = view.findViewById(R.id.ae_location);
        menuView = view.findViewById(R.id.ae_menu);

        ownerPicView = view.findViewById(R.id.ae_ownerPic);
        ownerPicView.skipDetach = true;
        ownerNickView = view.findViewById(R.id.ae_ownerNick);
        ownerGenderView = view.findViewById(R.id.ae_ownerGender);
        ownerAgeView = view.findViewById(R.id.ae_ownerAge);
        ownerLocationView = view.findViewById(R.id.ae_ownerLocation);

        interestCountView = view.findViewById(R.id.ae_interestCount);
        actionButton = view.findViewById(R.id.ae_action);
        editButton = view.findViewById(R.id.ae_edit);
        teaserListLayout = view.findViewById(R.id.ae_teaserlist);
        moreView = view.findViewById(R.id.ae_more);
        backgroundView = view.findViewById(R.id.ae_background);
        areaView = view.findViewById(R.id.ae_area);

        categoryImageView = view.findViewById(R.id.ae_category);
        foregroundView = view.findViewById(R.id.ae_foreground);
        expireTimeView = view.findViewById(R.id.ae_expireTime);
    }

    // Number of teaser images fitting into one row, optionally leaving room for the edit button
    private int getColumnCount(boolean withEditButton) {
        // The width available for teasers is the full screen width from the display metrics, not
        // the width of the row itself.
        Resources resources = context.getResources();
        // Each teaser needs its own size plus the quarter margin placed before it. For example, if
        // the image were 96px and the quarter margin 4px, each column would cost 100px.
        final int imgSize = resources.getDimensionPixelSize(R.dimen.teaser_img_size) + resources.getDimensionPixelSize(R.dimen.element_margin_quarter);
        // The row's side padding is counted on both sides. With an element margin of 16px and a
        // half margin of 8px, this gives (16+8)*2 = 48px.
        final int marginSize = (resources.getDimensionPixelSize(R.dimen.element_margin) + resources.getDimensionPixelSize(R.dimen.element_margin_half)) * 2;
        int paddingSize;
        // When the edit button shares the row, its measured label width in the button's own paint
        // is reserved as well. A 150px label would raise the padding from 48px to 198px.
        if (withEditButton) {
            TextPaint paint = editButton.getPaint();
            float length = paint.measureText(context.getString(R.string.activityevent_list_edit));
            paddingSize = (int) (marginSize + length);
        } else {
            paddingSize = marginSize;
        }

        DisplayMetrics metrics = resources.getDisplayMetrics();
        int width = metrics.widthPixels;
        // Integer division drops partial columns. A 1080px screen with the example numbers gives
        // (1080-48)/100 = 10 columns without the button and (1080-198)/100 = 8 with it. A padding
        // wider than the screen gives zero or a negative count, and the teaser loop then places
        // nothing in that row.
        return (width - paddingSize) / imgSize;
    }

    /**
     * Must run on the main thread. It sets every view the row uses, including ones that only some
     * events change, so that state from a previously bound event does not carry over.
     */
    @SuppressLint("SetTextI18n")
    public void bind(final ActivityEvent b) {
        titleView.setText(b.title);

        // If the server name is empty or null, only the category name is shown. Otherwise both are
        // combined through the activityevent_cat_loc format string.
        String location = ServerCache.getInstance().getServerName(b.locationId);
        if (TextUtils.isEmpty(location)) {
            locationView.setText(ChatCategoryProvider.getInstance().getItemName(b.categoryId));
        } else {
            locationView.setText(context.getString(R.string.activityevent_cat_loc, ChatCategoryProvider.getInstance().getItemName(b.categoryId), location));
        }

        // The description is parsed as HTML, so tags in it render as formatting rather than as
        // text.
        descView.setText(Html.fromHtml(b.description));
        // Resets the limit first, because a reused view may still be clamped to four lines from an
        // earlier event. Without this reset, getLineCount below would report the clamped count and
        // the "more" link would never appear.
        descView.setMaxLines(Integer.MAX_VALUE);
        // Line count is only known after the text has been laid out, so the check runs in a posted
        // Runnable rather than directly here.
        descView.post(new Runnable() {
            @Override
            public void run() {
                // Longer descriptions are clamped to four lines and the "more" view is shown. With
                // exactly four lines or fewer, the text stays unclamped and "more" is hidden.
                if (descView.getLineCount() > 4) {
                    moreView.setVisibility(View.VISIBLE);
                    descView.setMaxLines(4);
                    // Expanding is one-way for this binding: the click lifts the line limit, hides
                    // "more" and restores the bottom margin. The text only collapses again when
                    // bind runs for this row.
                    moreView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            descView.setMaxLines(Integer.MAX_VALUE);
                            moreView.setVisibility(View.GONE);

                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) descView.getLayoutParams();
                            Resources resources = context.getResources();
                            layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.element_margin), resources.getDimensionPixelSize(R.dimen.teaser_vertical_margin_small), resources.getDimensionPixelSize(R.dimen.element_margin), resources.getDimensionPixelSize(R.dimen.element_margin));
                            QuatschaApp.trackEvent("activityevent", "more", "", 0L);
                        }
                    });

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) descView.getLayoutParams();
                    Resources resources = context.getResources();
                    // While collapsed, the description's bottom margin is zero. The expanded and
                    // short cases use element_margin instead.
                    layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.element_margin), resources.getDimensionPixelSize(R.dimen.teaser_vertical_margin_small), resources.getDimensionPixelSize(R.dimen.element_margin), 0);

                } else {
                    // Short descriptions still need this explicit reset, because a reused row may
                    // have shown "more" for a previous event.
                    moreView.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) descView.getLayoutParams();
                    Resources resources = context.getResources();
                    layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.element_margin), resources.getDimensionPixelSize(R.dimen.teaser_vertical_margin_small), resources.getDimensionPixelSize(R.dimen.element_margin), resources.getDimensionPixelSize(R.dimen.element_margin));
                }
            }
        });
        timeView.setText(b.time);
        // Tapping the category icon shows the category name in a short Snackbar anchored on the
        // row's area view. Nothing appears if the name is empty.
        categoryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String catName = ChatCategoryProvider.getInstance().getItemName(b.categoryId);
                if (!TextUtils.isEmpty(catName)) {
                    Snackbar.make(areaView, catName, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        // A zero resource id means the category has no icon, and the generic help icon is used
        // instead.
        int icon = ChatCategoryProvider.getIconForCategory(b.categoryId);
        if (icon != 0) {
            categoryImageView.setImageResource(icon);
        } else {
            categoryImageView.setImageResource(R.drawable.ic_action_help);
        }

        // The overflow menu is built fresh on each tap, so it reflects the event's myState and
        // owner flags at the time of the tap, not at bind time.
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOverflowMenu(view, context, b);
            }
        });

        // The thread handler is set again on each bind before the image load starts, for the same
        // handler passed to the constructor.
        ownerPicView.setThreadHandler(handler);
        UiHelper.setGenderProfileImage(b.owner.getPhotoId(), b.owner.getUserId(), b.owner.getGender(), ownerPicView, 1);
        ownerNickView.setText(b.owner.getNickname());
        ownerGenderView.setText(b.owner.getGenderAbbrev());
        // Concatenating an empty string turns the numeric age into text. Passing the int directly
        // would make setText treat it as a string resource id.
        ownerAgeView.setText(b.owner.getAge() + "");
        ownerLocationView.setText(b.owner.getLocationCode());

        // The owner picture and nickname share one listener that opens the owner's profile.
        View.OnClickListener profileListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiHelper.openProfile(context, b.owner.getUserId());
                QuatschaApp.trackEvent("activityevent", "openprofile", "", 0L);
            }
        };
        ownerPicView.setOnClickListener(profileListener);
        ownerNickView.setOnClickListener(profileListener);

        // Plural and plain strings for the interest line come from the application context's
        // resources rather than the holder's context.
        Resources resources = QuatschaApp.getAppContext().getResources();

        // Used only in the group branch, where the interest line is assembled from several parts.
        String gender = "";
        // type 0: pair event, otherwise group event
        if (b.type == 0) {
            // For the owner, a positive count of open interests takes priority over the gender
            // wording. A count of zero falls through to the gender-based text.
            if (b.isOwner() && b.openInterestCount > 0) {
                interestCountView.setText(resources.getQuantityString(R.plurals.activityevent_openinterests, b.openInterestCount, b.openInterestCount));
            } else {
                // When neither or both gender flags are set, the pair text for both is used.
                if (b.isMale() && b.isFemale()) {
                    interestCountView.setText(R.string.activityevent_interestcount_pairevent_both);
                } else if (b.isMale()) {
                    interestCountView.setText(R.string.activityevent_interestcount_pairevent_m);
                } else if (b.isFemale()) {
                    interestCountView.setText(R.string.activityevent_interestcount_pairevent_f);
                } else {
                    interestCountView.setText(R.string.activityevent_interestcount_pairevent_both);
                }
            }
            interestCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_black_18dp, 0, 0, 0);
        } else {
            if (b.isOwner() && b.openInterestCount > 0) {
                interestCountView.setText(resources.getQuantityString(R.plurals.activityevent_openinterests, b.openInterestCount, b.openInterestCount));
            } else {
                // A myState of 7 prefixes the group text with the "not allowed" string and a
                // space.
                String denied = "";
                if (b.myState == 7) {
                    denied = resources.getString(R.string.activityevent_interestcount_notallowed) + " ";
                }
                if (b.isMale() && b.isFemale()) {
                    gender = denied + resources.getString(R.string.activityevent_interestcount_groupevent_both);
                } else if (b.isMale()) {
                    gender = denied + resources.getString(R.string.activityevent_interestcount_groupevent_m);
                } else if (b.isFemale()) {
                    gender = denied + resources.getString(R.string.activityevent_interestcount_groupevent_f);
                } else {
                    gender = denied + resources.getString(R.string.activityevent_interestcount_groupevent_both);
                }
                // The total interest count is appended only when positive. For example, myState 7,
                // male only, 3 interests and hidden interests builds "<notallowed> <group_m> <3
                // interests> <not shown>", joined by single spaces.
                if (b.interestCount > 0) {
                    gender += " " + resources.getQuantityString(R.plurals.activityevent_interestcount, b.interestCount, b.interestCount);
                }
                if (b.interestsHidden) {
                    gender += " " + resources.getString(R.string.activityevent_notshown);
                }

                interestCountView.setText(gender);
            }
            interestCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_group_black_18dp, 0, 0, 0);
        }

        // status 1: expired
        if (b.status == 1) {
            // Expired events overwrite whatever interest text was set above, hide the menu and
            // expiry, and show the foreground overlay.
            interestCountView.setText(R.string.activityevent_expired);
            menuView.setVisibility(View.GONE);
            foregroundView.setVisibility(View.VISIBLE);
            expireTimeView.setVisibility(View.GONE);
            // addRule replaces any earlier rule for the same verb. This lets a reused row switch
            // between anchoring the interest line under the owner picture (expired) and under the
            // expiry text (active).
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) interestCountView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.ae_ownerPic);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.ae_ownerPic);
        } else {
            menuView.setVisibility(View.VISIBLE);
            foregroundView.setVisibility(View.GONE);
            expireTimeView.setVisibility(View.VISIBLE);
            int expireTime = b.expireDays;
            // One day or less, including zero and negative values, uses the fixed single-day
            // string. Larger values are formatted into activityevent_expiretime.
            if (expireTime <= 1) {
                expireTimeView.setText(R.string.activityevent_expireday);
            } else {
                expireTimeView.setText(context.getString(R.string.activityevent_expiretime, expireTime));
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) interestCountView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.ae_expireTime);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.ae_expireTime);
        }

        // These three resets undo what a previous bind may have set: a hidden button, side margins
        // on the area view and a card background.
        actionButton.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams areaParams = (RelativeLayout.LayoutParams) areaView.getLayoutParams();
        areaParams.setMargins(0, 0, 0, 0);
        backgroundView.setBackgroundDrawable(null);
        // The owner's button deletes the event once it is expired. While active, the button
        // invites, and the row gets the grey card background with 3dp side margins.
        if (b.isOwner()) {
            if (b.status == 1) {
                actionButton.setText(R.string.activityevent_delete);
                actionButton.setTextColor(context.getResources().getColor(R.color.text_darkgrey));
                editButton.setText(R.string.activityevent_list_open);
            } else {
                actionButton.setText(R.string.activityevent_action_invite);
                actionButton.setTextColor(context.getResources().getColor(R.color.yellow));
                editButton.setText(R.string.activityevent_list_edit);
                backgroundView.setBackgroundResource(R.drawable.bg_greycard);
                areaParams.setMargins(UiHelper.dpToPx(3), 0, UiHelper.dpToPx(3), 0);
            }
        } else {
            // For non-owners, the edit button always reads "open". An expired event keeps the
            // button's space but hides it with INVISIBLE, not GONE.
            editButton.setText(R.string.activityevent_list_open);
            if (b.status == 1) {
                actionButton.setVisibility(View.INVISIBLE);
            } else {
                // States 1, 2 and 3 get a coloured card and 3dp side margins. States 0, 4 and 7
                // show "attend" with no card. Any other value sets no text here.
                switch (b.myState) {
                    case 0:
                        actionButton.setText(R.string.activityevent_action_attend);
                        break;
                    case 1:
                        backgroundView.setBackgroundResource(R.drawable.bg_yellowcard);
                        areaParams.setMargins(UiHelper.dpToPx(3), 0, UiHelper.dpToPx(3), 0);
                        actionButton.setText(R.string.activityevent_action_cancel);
                        break;
                    case 2:
                        backgroundView.setBackgroundResource(R.drawable.bg_bluecard);
                        areaParams.setMargins(UiHelper.dpToPx(3), 0, UiHelper.dpToPx(3), 0);
                        actionButton.setText(R.string.activityevent_action_attend);
                        break;
                    case 4:
                        actionButton.setText(R.string.activityevent_action_attend);
                        break;
                    case 3:
                        backgroundView.setBackgroundResource(R.drawable.bg_greedcard);
                        areaParams.setMargins(UiHelper.dpToPx(3), 0, UiHelper.dpToPx(3), 0);
                        if (b.type == 1) {
                            actionButton.setText(R.string.activityevent_action_group);
                        } else {
                            actionButton.setText(R.string.activityevent_action_msg);
                        }
                        break;
                    case 7:
                        actionButton.setText(R.string.activityevent_action_attend);
                        break;
                }
                // States 4 and 7 show the attend label in grey, and every other non-expired state
                // uses blue.
                if (b.myState == 4 || b.myState == 7) {
                    actionButton.setTextColor(context.getResources().getColor(R.color.text_grey));
                } else {
                    actionButton.setTextColor(context.getResources().getColor(R.color.text_blue));
                }
            }

        }
        // Re-enables the button on every bind, because the state 0 and state 1 clicks disable it
        // while their request is pending.
        actionButton.setEnabled(true);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For non-owners the button is invisible once the event has expired, so this
                // branch is reached from the owner's delete button.
                if (b.status == 1) {
                    showDeleteDialog(b, context);
                } else {
                    switch (b.myState) {
                        case 0:
                            // Disabling and greying the button before the request blocks duplicate
                            // taps. The holder never re-enables it itself; it stays disabled until
                            // bind runs again for this row.
                            actionButton.setEnabled(false);
                            actionButton.setTextColor(context.getResources().getColor(R.color.text_grey));
                            ActionCommands.showInterest(b.id, new ResultCallback() {
                                @Override
                                public void onResult(ResponseEvent event) {
                                    if (event.isFailed()) {
                                        UiHelper.showResponseError(event, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                                    } else {
                                        // On success the new state comes from the ValueRequest
                                        // carried by the response, not from a fixed value. The
                                        // false event is posted so listeners elsewhere can react;
                                        // this holder does not rebind itself.
                                        b.myState = ((ValueRequest) event.getRequest()).value;
                                        EventBus.getDefault().post(new ConnectionStateEvent(false));
                                    }
                                }
                            });

                            if (b.type == 0) {
                                QuatschaApp.trackEvent("activityevent", "action_showinterest_pair", "", 0L);
                            } else {
                                QuatschaApp.trackEvent("activityevent", "action_showinterest_group", "", 0L);
                            }
                            break;
                        case 1:
                            actionButton.setEnabled(false);
                            actionButton.setTextColor(context.getResources().getColor(R.color.text_grey));
                            ActionCommands.cancelActivityEvent(b.id, new ResultCallback() {
                                @Override
                                public void onResult(ResponseEvent event) {
                                    if (event.isFailed()) {
                                        UiHelper.showResponseError(event, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                                    } else {
                                        // After a cancel, the new state is read from result2 of
                                        // the SessionCheckRequest in the response.
                                        b.myState = ((SessionCheckRequest) event.getRequest()).result2;
                                        EventBus.getDefault().post(new ConnectionStateEvent(false));
                                    }
                                }
                            });

                            if (b.type == 0) {
                                QuatschaApp.trackEvent("activityevent", "action_cancel_pair_interested", "", 0L);
                            } else {
                                QuatschaApp.trackEvent("activityevent", "action_cancel_group_interested", "", 0L);
                            }
                            break;
                        case 2:
                            // Unlike state 0, this request does not disable the button, so
                            // repeated taps can send it more than once.
                            ActionCommands.showInterest(b.id, new ResultCallback() {
                                @Override
                                public void onResult(ResponseEvent event) {
                                    if (event.isFailed()) {
                                        UiHelper.showResponseError(event, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                                    } else {
                                        b.myState = ((ValueRequest) event.getRequest()).value;
                                        EventBus.getDefault().post(new ConnectionStateEvent(false));
                                    }
                                }
                            });
                            if (b.type == 0) {
                                QuatschaApp.trackEvent("activityevent", "action_showinterest_invited_pair", "", 0L);
                            } else {
                                QuatschaApp.trackEvent("activityevent", "action_showinterest_invited_group", "", 0L);
                            }
                            break;
                        // States 4 and 7 send no request; they only show the rejected message and
                        // track different labels.
                        case 4:
                            InAppNotificationView.InAppNotification.showSuccess(R.string.activityevent_action_rejected);
                            QuatschaApp.trackEvent("activityevent", "action_rejected", "", 0L);
                            break;
                        case 3:
                            if (b.type == 1) {
                                UiHelper.openGroup(context, b.groupId);
                                QuatschaApp.trackEvent("activityevent", "action_open_group", "", 0L);
                            } else {
                                UiHelper.openPrivateMessage(context, b.owner.getUserId(), false, false, "");
                                QuatschaApp.trackEvent("activityevent", "action_open_dialog", "", 0L);
                            }
                            break;
                        // State 5 opens user selection for this event. bind sets no button text
                        // for state 5.
                        case 5:
                            UiHelper.openUserSelectForEvent(context, b.id);
                            QuatschaApp.trackEvent("activityevent", "action_invite", "", 0L);
                            break;
                        case 7:
                            InAppNotificationView.InAppNotification.showSuccess(R.string.activityevent_action_rejected);
                            QuatschaApp.trackEvent("activityevent", "action_notallowed", "", 0L);
                            break;
                    }
                }
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 21 is used only for the owner of an event with status 0, and 20 for every
                // other case. Any status other than 0, not just 1, therefore gives the owner mode
                // 20.
                UiHelper.openUserSearch(context, b.isOwner() && b.status == 0 ? 21 : 20, b.id);
            }
        });

        Resources listResources = this.context.getResources();

        // The first teaser row is measured without the edit button and the second with it. Their
        // sum caps the total, which gives 18 with the example numbers above.
        int columnsInName = getColumnCount(false);
        int columnsWithEditName = getColumnCount(true);
        int teaserCols = columnsInName + columnsWithEditName;

        int margin2 = listResources.getDimensionPixelSize(R.dimen.element_margin_quarter);
        int size = listResources.getDimensionPixelSize(R.dimen.teaser_img_size);
        // Teaser views from the previous event are removed before new ones are added. Without
        // this, a reused row would accumulate images.
        teaserListLayout.removeAllViews();
        // With no teasers, the edit button is hidden and no rows are built.
        if (b.teasers.size() == 0) {
            editButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.VISIBLE);

            int current = 0;
            // At most two rows are built. The loop stops early when either the teaser list or the
            // combined column cap runs out.
            for (int row = 0; row < 2; row++) {
                if (current >= b.teasers.size() || current >= teaserCols) {
                    break;
                }

                LinearLayout teaserLayout = new LinearLayout(context);
                teaserLayout.setOrientation(LinearLayout.HORIZONTAL);

                // Row 0 may hold columnsInName images and row 1 columnsWithEditName images. Twelve
                // teasers with 10 and 8 columns fill 10 images in row 0 and 2 in row 1.
                int max = row == 0 ? columnsInName : columnsWithEditName;
                // current persists across both rows, so the second row continues where the first
                // stopped. i restarts at zero for each row.
                for (int i = 0; current < b.teasers.size() && current < teaserCols && i < max; i++, current++) {
                    QuatschaImageView newImg = new QuatschaImageView(context);
                    newImg.skipDetach = true;
                    newImg.setThreadHandler(handler);
                    newImg.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(size, size);
                    // Only images after the first in a row get a left margin, so each row starts
                    // flush.
                    if (i > 0) {
                        imgParams.setMargins(margin2, 0, 0, 0);
                    }
                    teaserLayout.addView(newImg, imgParams);

                    Profile teaser = b.teasers.get(current);
                    UiHelper.setGenderProfileImage(teaser.getPhotoId(), teaser.getUserId(), teaser.getGender(), newImg, 1);
                }

                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Each row gets a bottom margin equal to the quarter margin.
                rowParams.setMargins(0, 0, 0, margin2);
                teaserListLayout.addView(teaserLayout, rowParams);
            }
        }
    }

    /**
     * Group events (type 1) use a dialog with a checkbox, and other types use a plain
     * confirmation. Both cast the context to AppCompatActivity, which throws if it is not one.
     */
    private void showDeleteDialog(final ActivityEvent b, Context context) {
        if (b.type == 1) {
            new CheckBoxDialog.CheckBoxDialogBuilder()
                    .setCheckBoxTextRes(R.string.activityevent_delete_group)
                    .setTitle(R.string.activityevent_delete)
                    .setMessage(context.getString(R.string.activityevent_delete_message, b.title))
                    .setCancelable2(true)
                    .setCallback(new CheckBoxDialog.CheckBoxCallback() {
                        @Override
                        public void onResult(final boolean checked) {
                            // The checkbox state is passed on together with the group id and also
                            // becomes part of the tracking label, as action_delete_true or
                            // action_delete_false.
                            ActionCommands.deleteActivityEvent(b.id, b.groupId, checked);
                            QuatschaApp.trackEvent("activityevent", "action_delete_" + checked, "", 0L);
                        }
                    }).setPositiveButton(R.string.Yes)
                    .show(((AppCompatActivity) context).getSupportFragmentManager(), "delete");
        } else {
            new ConfirmDialogFragment.ConfirmDialogBuilder()
                    .setTitleRes(R.string.activityevent_delete)
                    .setMessage(context.getString(R.string.activityevent_delete_message, b.title))
                    .setCancelable(true)
                    .setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Non-group events are deleted with a group id of -1 and a false flag.
                            ActionCommands.deleteActivityEvent(b.id, -1, false);
                            QuatschaApp.trackEvent("activityevent", "action_delete_pair", "", 0L);
                        }
                    })
                    .show(((AppCompatActivity) context).getSupportFragmentManager(), "delete");
        }
    }

    /**
     * Builds the item set from the event's current owner flag, type and state, then dispatches
     * each chosen item by its id. An item only appears when its condition holds, so the dispatch
     * below never sees an id that was not added.
     */
    public void showOverflowMenu(final View anchor, final Context context, final ActivityEvent event) {
        PopupMenu pop = new PopupMenu(context, anchor);
        Menu menu = pop.getMenu();
        // Owners always get edit, draft and delete. They also get "group" for type 1 and "extend"
        // only when canExtend is set.
        if (event.isOwner()) {
            if (event.type == 1) {
                menu.add(0, R.id.menu_ae_group, 0, R.string.activityevent_action_group);
            }
            menu.add(0, R.id.menu_ae_edit, 0, R.string.activityevent_edit);
            if (event.canExtend) {
                menu.add(0, R.id.menu_ae_extend, 0, R.string.activityevent_extend);
            }
            menu.add(0, R.id.menu_ae_draft, 0, R.string.activityevent_draft);
            menu.add(0, R.id.menu_ae_delete, 0, R.string.activityevent_delete);
        } else {
            // Non-owners can cancel only in states 2 and 3. The delete entry is added only when a
            // logged-in user is an admin; the null check avoids a crash when no session user
            // exists.
            if (event.myState == 3 || event.myState == 2) {
                menu.add(0, R.id.menu_ae_cancel, 0, R.string.activityevent_action_cancel);
            }
            menu.add(0, R.id.menu_ae_report, 0, R.string.activityevent_report);
            if (SessionManager.getInstance().getUser() != null && SessionManager.getInstance().getUser().isAdmin()) {
                menu.add(0, R.id.menu_ae_delete, 0, R.string.activityevent_delete);
            }
        }

        // Returning true for every item marks the click as handled, including ids matched by no
        // branch.
        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.menu_ae_edit) {
                    Intent intent = new Intent(context, CreateActivityEventActivity.class);
                    // The event is handed to the create screen as an extra. This compiles only if
                    // ActivityEvent is Parcelable or Serializable.
                    intent.putExtra("a.c.event", event);
                    context.startActivity(intent);
                    QuatschaApp.trackEvent("activityevent", "action_update", "", 0L);
                } else if (item.getItemId() == R.id.menu_ae_draft) {
                    // A draft is refused with an error naming countEntries when the current
                    // category is between 1 and countEntries inclusive. A category of zero or
                    // less, or above countEntries, goes on to open the draft screen.
                    if ((ProfileListCache.getCurrentCategory() > 0) && (ProfileListCache.getCurrentCategory() <= ProfileListCache.countEntries())) {
                        InAppNotificationView.InAppNotification.showErrorText(context.getString(R.string.activityevent_maxerror, ProfileListCache.countEntries()));
                        QuatschaApp.trackEvent("activityevent", "startCreate_maxReached", "", 0L);
                    } else {
                        Intent intent = new Intent(context, CreateActivityEventActivity.class);
                        intent.putExtra("a.c.event", event);
                        // Opens the same screen as edit, plus a boolean draft flag.
                        intent.putExtra("a.c.edraft", true);
                        context.startActivity(intent);
                        QuatschaApp.trackEvent("activityevent", "action_draft", "", 0L);
                    }
                } else if (item.getItemId() == R.id.menu_ae_delete) {
                    showDeleteDialog(event, context);
                } else if (item.getItemId() == R.id.menu_ae_report) {
                    // The report dialog limits the reason to 250 characters. The input is sent
                    // only when the positive button is pressed.
                    new InputDialogFragment.InputDialogBuilder()
                            .setTitleRes(R.string.activityevent_report)
                            .setMessageRes(R.string.activityevent_reporttext)
                            .setMaxLength(250)
                            .setHintRes(R.string.report_reason)
                            .setPositiveRes(R.string.ecm_btnsend_txt)
                            .setCancelable(true)
                            .setListener(new InputDialogFragment.InputListener() {
                                @Override
                                public void onInput(String input) {
                                    ActionCommands.reportActivityEvent(event.id, input);
                                    QuatschaApp.trackEvent("activityevent", "action_report", "", 0L);
                                }
                            }).show(((AppCompatActivity) context).getSupportFragmentManager(), "report");
                } else if (item.getItemId() == R.id.menu_ae_cancel) {
                    // Cancelling from the menu uses the same command as the state 1 button. On
                    // success, though, it sets myState to 0 locally instead of reading it from the
                    // response.
                    ActionCommands.cancelActivityEvent(event.id, new ResultCallback() {
                        @Override
                        public void onResult(ResponseEvent responseEvent) {
                            if (responseEvent.isFailed()) {
                                UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                            } else {
                                event.myState = 0;
                                EventBus.getDefault().post(new ConnectionStateEvent(false));
                            }
                        }
                    });
                    QuatschaApp.trackEvent("activityevent", "action_cancel_group_menu", "", 0L);
                } else if (item.getItemId() == R.id.menu_ae_group) {
                    UiHelper.openGroup(context, event.groupId);
                    QuatschaApp.trackEvent("activityevent", "action_open_group_menu", "", 0L);
                } else if (item.getItemId() == R.id.menu_ae_extend) {
                    // The extend request posts a true ConnectionStateEvent after both success and
                    // failure. A failure additionally shows the response error first.
                    ActionCommands.requestActivityEvent(event.id, new ResultCallback() {
                        @Override
                        public void onResult(ResponseEvent responseEvent) {
                            if (responseEvent.isFailed()) {
                                UiHelper.showResponseError(responseEvent, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                            }
                            EventBus.getDefault().post(new ConnectionStateEvent(true));
                        }
                    });
                    QuatschaApp.trackEvent("activityevent", "action_extend_menu", "", 0L);
                }
                return true;
            }
        });
        pop.show();
    }
}
