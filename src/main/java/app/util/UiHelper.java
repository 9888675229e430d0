/*
 * Static Android UI helpers with no instances; the rest of the app calls them to move between
 * screens, gate paid features, manage ad banners, pick profile images and format values for
 * display. Most open* methods build an Intent for one activity, add extras under "a.c." keys and
 * start it. Feature gating goes from checkFreemiumFeature to showFreemiumDialog and, if the user
 * accepts, to openUpgrade. Banners pass through isBannerEnabled, are built by showBanner, follow
 * rotation in updateBannerVisibility and are torn down by removeBanner. The only state the class
 * holds is a lazily read screen density; everything else comes from session, billing and config
 * singletons and shared preferences.
 */
package app.util;

import app.dialogs.ConfirmDialogFragment;
import app.dialogs.ListDialog;
import app.dialogs.RoomMessageFreemiumDialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.ChatRoomActivity;
import at.meldalin.quatscha.activities.ChatRoomOptionsActivity;
import at.meldalin.quatscha.activities.ChooseGalleryActivity;
import at.meldalin.quatscha.activities.ChooseUGCContentActivity;
import at.meldalin.quatscha.activities.CommunityInquiriesActivity;
import at.meldalin.quatscha.activities.EditProfileActivity;
import at.meldalin.quatscha.activities.EmailValidationActivity;
import at.meldalin.quatscha.activities.FakeCheckActivity;
import at.meldalin.quatscha.activities.GroupActivity;
import at.meldalin.quatscha.activities.GroupOptionsActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.InformationActivity;
import at.meldalin.quatscha.activities.PrivateMessageDialogActivity;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.activities.SettingsActivity;
import at.meldalin.quatscha.activities.ShowVideoActivity;
import at.meldalin.quatscha.activities.UGCAlbumActivity;
import at.meldalin.quatscha.activities.UGCAlbumManageActivity;
import at.meldalin.quatscha.activities.UGCContentDetailActivity;
import at.meldalin.quatscha.activities.UpgradeActivity;
import at.meldalin.quatscha.activities.UploadDetailActivity;
import at.meldalin.quatscha.activities.UploadHintActivity;
import at.meldalin.quatscha.activities.UploadSelectActivity;
import at.meldalin.quatscha.activities.UserSearchActivity;
import at.meldalin.quatscha.activities.UserSelectActivity;
import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.QuatschaImageView;

import app.model.ItemList;
import app.model.Location;
import app.model.ResponseBody;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.model.BillingHelper;
import androidx.core.content.ContextCompat;
import app.billing.ActionCommands;
import app.billing.AppConfig;
import app.billing.EmoticonData;
import app.billing.FeedCache;
import app.billing.Logger;
import app.billing.ServerCache;
import app.billing.SessionManager;
import androidx.core.graphics.drawable.DrawableCompat;
import network.ResponseEvent;

/**
 * Every member is static, so callers use the class directly and pass the Context, Activity or
 * Fragment each call needs.
 */
public class UiHelper {

    /**
     * Set to -1 until dpToPx first reads the display density from the application context; a
     * negative value means "not read yet", and the value is then kept for the life of the process.
     */
    private static float density = -1f;

    /**
     * True only when the manufacturer string equals "samsung" in any letter case and the SDK level
     * is 21 or 22, both ends included.
     */
    public static boolean isSamsungLollipop() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") && isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Both bounds are inclusive, so isSdkInRange(21, 22) accepts exactly levels 21 and 22.
     */
    private static boolean isSdkInRange(int minSdk, int maxSdk) {
        return Build.VERSION.SDK_INT >= minSdk && Build.VERSION.SDK_INT <= maxSdk;
    }

    /**
     * Tints the shared friend icon violet for a friend and grey otherwise, then puts it on the
     * given ImageView.
     */
    public static void setFriendIcon(ImageView imageView, Resources res, boolean isFriend) {
        Drawable drawable = ContextCompat.getDrawable(imageView.getContext(), R.drawable.ic_nd_social_friend);
        if (drawable != null) {
            // Below API 21 the drawable is wrapped first so that DrawableCompat tinting takes
            // effect on older platforms.
            if (Build.VERSION.SDK_INT < 21) {
                drawable = DrawableCompat.wrap(drawable);
            }
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // views that loaded the same resource.
            DrawableCompat.setTint(drawable.mutate(), res.getColor(isFriend ? R.color.violett : R.color.grey));
            imageView.setImageDrawable(drawable);
        }
    }

    public static boolean isValidEmail(String email) {
        if (email == null) return false;

        int atIndex = email.indexOf('@');
        int dotLastIndex = email.lastIndexOf('.');

        if (email.length() < 8) return false;
        if (atIndex < 1) return false;
        if (dotLastIndex - atIndex < 3) return false;
        if (atIndex == -1 || dotLastIndex == -1) return false;
        if (dotLastIndex < atIndex) return false;
        return !(dotLastIndex > email.length() - 3);
    }

    /**
     * Loads the real profile photo when profileId is positive; otherwise shows a fitted
     * placeholder from getPlaceholderDrawable, which receives status and imgSize in its second and
     * third parameters.
     */
    public static void setGenderProfileImage(int profileId, int imgSize, Profile.Gender gender, QuatschaImageView imgView, int status) {
        if (profileId > 0) {
            imgView.loadImage(profileId, MultimediaContentType.ProfileImage, imgSize, true);
        } else {
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgView.setQuatschaImageResource(getPlaceholderDrawable(gender, status, imgSize));
        }
    }

    /**
     * Compares only the minute, the hour of day and the day of month of the two calendars; seconds
     * and the other fields do not take part.
     */
    public static boolean isSameDayAndTime(Calendar cal1, Calendar cal2) {
        return (cal1.get(Calendar.MINUTE) == cal2.get(Calendar.MINUTE) && cal1.get(Calendar.HOUR_OF_DAY) == cal2.get(Calendar.HOUR_OF_DAY)
                && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * A null profile gets the placeholder for Unknown gender with id 0. A profile with a positive
     * photo id loads that photo, passing sizeArg through. Any other profile gets a gender
     * placeholder picked by its user id, so the same user always gets the same one of the four
     * variants.
     */
    public static void setProfileImage(Profile profile, QuatschaImageView imgView, int imgSize, int... sizeArg) {
        if (profile == null) {
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgView.setQuatschaImageResource(getPlaceholderDrawable(Profile.Gender.Unknown, imgSize, 0));
        } else if (profile.getPhotoId() > 0) {
            imgView.loadImage(profile.getPhotoId(), MultimediaContentType.ProfileImage, profile.getUserId(), true, sizeArg);
        } else {
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgView.setQuatschaImageResource(getPlaceholderDrawable(profile.getGender(), imgSize, profile.getUserId()));
        }
    }

    /**
     * Order matters: the request is sent and the connectivity receiver removed before the activity
     * finishes, the welcome screen (if asked for) starts as a new cleared task, and only then are
     * the session's init flag and the connection reset. The annotation exists because
     * FLAG_ACTIVITY_CLEAR_TASK needs API 11.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void logout(Activity activity, boolean showWelcome) {
        ActionCommands.sendRequest(null, null);

        QuatschaApp.unregisterConnectivityReceiver();

        activity.finish();

        if (showWelcome) {
            Intent intent = new Intent(activity, WelcomeActivity.class);
            // FLAG_ACTIVITY_CLEAR_TASK only works together with FLAG_ACTIVITY_NEW_TASK; the pair
            // drops every activity in the old task, so Back cannot return into the logged-out
            // screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        SessionManager.getInstance().setInitSent(false);
        ActionCommands.resetConnection();
    }

    /**
     * Does nothing unless the response failed. The text shown is picked in order: the server
     * message if it is non-empty, then the first fallback string, then the generic server error
     * resource. The fallback is shown as text as it is, not looked up as a resource.
     */
    public static void showResponseError(ResponseEvent response, String... fallbackId) {
        if (response.isFailed()) {
            if (response.getMessage() != null && response.getMessage().length() > 0) {
                InAppNotificationView.InAppNotification.showErrorText(response.getMessage());
            } else if (fallbackId.length > 0) {
                InAppNotificationView.InAppNotification.showErrorText(fallbackId[0]);
            } else {
                InAppNotificationView.InAppNotification.showErrorText(QuatschaApp.getAppContext().getString(R.string.servererror));
            }
        }
    }

    /**
     * Opens the home screen at position value 21 on the given event tab, reusing an existing home
     * activity through CLEAR_TOP. NEW_TASK allows a non-activity context. The event id extra is
     * written only when one is passed.
     */
    public static void openHomeEvent(Context context, int eventTab, int... eventId) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("a.c.homepos", 21);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (eventId.length > 0) {
            intent.putExtra("a.c.event_id", eventId[0]);
        }
        intent.putExtra("a.c.eventtab", eventTab);
        context.startActivity(intent);
    }

    /**
     * Records the feature id, picks a message for it and shows a cancelable yes/no dialog; yes
     * records a second event and opens the upgrade screen marked as coming from a popup, no only
     * records the cancel.
     */
    public static void showFreemiumDialog(final int featureId, final Context context, FragmentManager mgr) {
        QuatschaApp.trackEvent("billing", "freemiumfeature_" + featureId, "", 0L);

        // Generic message; it stays in use for any feature id that no case below matches.
        int messageResourceId = R.string.freemium_dialog_message;

        switch (featureId) {
            case 23:
            case 24:
                messageResourceId = R.string.news_content_freemium;
                break;
            case 10:
                messageResourceId = R.string.news_friend_freemium;
                break;
            case 6:
                messageResourceId = R.string.search_freemium;
                break;
            case 49:
                messageResourceId = R.string.entermessage_picmsg_freemium;
                break;
            case 19:
                messageResourceId = R.string.content_restricted_freemium;
                break;
            case 11:
                messageResourceId = R.string.settings_invvisitors_freemium;
                break;
            case 16:
                messageResourceId = R.string.freemium_dialog_message_profilepics;
                break;
        }
        // Feature 47 skips the switch result and formats its own string with AppConfig.minLength
        // as the argument, so that message shows the current configured value.
        String message = featureId == 47
                ? context.getResources().getString(R.string.entermessage_pm_freemium, Integer.valueOf(AppConfig.minLength))
                : context.getResources().getString(messageResourceId);

        new ConfirmDialogFragment.ConfirmDialogBuilder()
                .setCancelable(true).setTitleRes(R.string.freemium_dialog_title).setMessage(Html.fromHtml(message))
                .setPositiveRes(R.string.freemium_dialog_ja).setNegativeRes(R.string.freemium_dialog_nein)
                .setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        QuatschaApp.trackEvent("billing", "openBillingFeature_" + featureId, "", 0L);
                        // The true argument reaches openUpgrade's fromPopup varargs and becomes
                        // the "a.c.spf" extra.
                        openUpgrade(context, true);
                    }
                }).setNegativeListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        QuatschaApp.trackEvent("billing", "cancelpopBillingFeature_" + featureId, "", 0L);
                    }
                }).show(mgr, "");
    }

    /**
     * Opens the user selector in select type 1 for a group; select types 0 and 1 are also used by
     * openUserSelectSingle and the room and event variants.
     */
    public static void openUserSelectForGroup(Context context, int groupId) {
        Intent intent = new Intent(context, UserSelectActivity.class);
        intent.putExtra("a.c.userselecttype", 1);
        intent.putExtra("a.c.group_id", groupId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Starts the upgrade screen only while the session has a connection state; with none it
     * silently does nothing.
     */
    public static void openUpgradeForUser(Context context, int userId, String userName) {
        if (SessionManager.getInstance().connectionState != null) {
            Intent intent = new Intent(context, UpgradeActivity.class);
            intent.putExtra("a.c.user_id", userId);
            intent.putExtra("a.c.user_name", userName);
            context.startActivity(intent);
        }
    }

    /**
     * fromPopup is optional: the "a.c.spf" extra is written only when a value is passed, so the
     * upgrade screen can tell "not given" apart from false.
     */
    public static void openUpgrade(Context context, boolean... fromPopup) {
        if (SessionManager.getInstance().connectionState != null) {
            Intent intent = new Intent(context, UpgradeActivity.class);
            if (fromPopup.length > 0) {
                intent.putExtra("a.c.spf", fromPopup[0]);
            }
            context.startActivity(intent);
        }
    }

    /**
     * The clearTop argument only controls FLAG_ACTIVITY_NEW_TASK; FLAG_ACTIVITY_CLEAR_TOP is added
     * on every call, so an existing chat room activity on the stack is brought forward.
     */
    public static void openChatRoom(Context context, int roomId, boolean clearTop) {
        Intent intent = new Intent(context, ChatRoomActivity.class);
        intent.putExtra("a.c.room_id", roomId);

        if (clearTop)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void openChatRoomOptions(Context context, int roomId) {
        Intent intent = new Intent(context, ChatRoomOptionsActivity.class);
        intent.putExtra("a.c.room_id", roomId);

        context.startActivity(intent);
    }

    /**
     * The chosen result returns to this activity's onActivityResult with the given request code.
     */
    public static void openGalleryForResult(Activity context, int request, int contentType, ResponseBody album) {
        Intent intent = new Intent(context, ChooseGalleryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("a.c.chgtype", contentType);
        intent.putExtra("a.c.album", album);
        context.startActivityForResult(intent, request);
    }

    /**
     * Same extras as openGalleryForResult, but started through the fragment so the result is
     * delivered to the fragment's onActivityResult.
     */
    public static void openGalleryFromFragment(Fragment fragment, int request, int contentType, ResponseBody album) {
        Intent intent = new Intent(fragment.getActivity(), ChooseGalleryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("a.c.chgtype", contentType);
        intent.putExtra("a.c.album", album);
        fragment.startActivityForResult(intent, request);
    }

    public static void openUgcAlbumManage(Context context) {
        Intent intent = new Intent(context, UGCAlbumManageActivity.class);
        context.startActivity(intent);
    }

    public static void openEditProfile(Context context) {
        Intent intent = new Intent(context, EditProfileActivity.class);
        context.startActivity(intent);
    }

    public static void openEditProfileSubpage(Context context, int subpage) {
        Intent intent = new Intent(context, EditProfileActivity.class);
        intent.putExtra("a.c.opensubpage", subpage);
        context.startActivity(intent);
    }

    public static void openUgcAlbumManageWithAlbum(Context context, ResponseBody album, boolean containsProfilePic) {
        Intent intent = new Intent(context, UGCAlbumManageActivity.class);
        intent.putExtra("a.c.album", album);
        intent.putExtra("a.c.containspp", containsProfilePic);
        context.startActivity(intent);
    }

    public static void openEmailValidation(Context context, String email) {
        Intent intent = new Intent(context, EmailValidationActivity.class);
        intent.putExtra("a.c.email", email);

        context.startActivity(intent);
    }

    public static void openFakeCheck(Context context) {
        Intent intent = new Intent(context, FakeCheckActivity.class);

        context.startActivity(intent);
    }

    public static void openCommunityInquiries(Context context, boolean openKb) {
        Intent intent = new Intent(context, CommunityInquiriesActivity.class);
        intent.putExtra("a.c.openkb", openKb);

        context.startActivity(intent);
    }

    /**
     * Opens the group only when the feed cache holds at least one pinned user for it; a null or
     * empty list shows a notice and records a "notavailable" event instead of opening an empty
     * screen.
     */
    public static void openGroup(Context context, int groupId) {
        ArrayList<ChatUser> profiles = FeedCache.getInstance().getPinnedFor(groupId);
        if (profiles == null || profiles.size() == 0) {
            InAppNotificationView.InAppNotification.showSuccess(R.string.group_notavailable);
            QuatschaApp.trackEvent("group", "notavailable", "", 0L);
        } else {
            Intent intent = new Intent(context, GroupActivity.class);
            intent.putExtra("a.c.group_id", groupId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    public static void openGroupOptions(Context context, int groupId) {
        Intent intent = new Intent(context, GroupOptionsActivity.class);
        intent.putExtra("a.c.group_id", groupId);
        context.startActivity(intent);
    }

    public static void openHome(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }

    public static void openInformation(Context context) {
        Intent intent = new Intent(context, InformationActivity.class);

        context.startActivity(intent);
    }

    public static void openUserSelectForRoom(Context context, int roomId) {
        Intent intent = new Intent(context, UserSelectActivity.class);
        intent.putExtra("a.c.userselecttype", 1);
        intent.putExtra("a.c.room_id", roomId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void openUserSelectForEvent(Context context, int eventId) {
        Intent intent = new Intent(context, UserSelectActivity.class);
        intent.putExtra("a.c.userselecttype", 1);
        intent.putExtra("a.c.event_id", eventId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Home at position value 5, the same value openHomeTopTab sends, but without
     * FLAG_ACTIVITY_NEW_TASK, so the context should be an activity.
     */
    public static void openHomeStartPage(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);

        intent.putExtra("a.c.homepos", 5);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }

    /**
     * True only for a non-empty text while freemium is on, feature 45 is restricted and the user
     * is not premium; null or empty text is never blocked.
     */
    public static boolean isBlockedByFreemium(String text) {
        if (text != null && text.length() != 0 && BillingHelper.isFreemiumEnabled() && BillingHelper.isFeatureRestricted(45)) {
            return !BillingHelper.isPremium();
        }
        return false;
    }

    /**
     * Same as openSettingsSubpage with subpage 5.
     */
    public static void openSettings(Context context) {
        openSettingsSubpage(context, 5);
    }

    /**
     * The bannerKey argument is not read; the enabled check and the ad unit both use
     * AppConfig.QUATSCHB_BANNER. Any exception, including a missing container view, is caught and
     * logged, so a screen without banner views just shows no ad.
     */
    public static void showBanner(Activity context, String bannerKey) {
        try {
            if (!isBannerEnabled(AppConfig.QUATSCHB_BANNER)) {
                return;
            }

            LinearLayout adWhirlLayout = (LinearLayout) context.findViewById(R.id.adwhirlContainer);
            boolean xlargeTablet = context.getResources().getBoolean(R.bool.istablet);
            Configuration config = context.getResources().getConfiguration();
            // Phones in landscape hide the container and return before an AdView is created;
            // tablets and portrait screens show it.
            if (config != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE && !xlargeTablet) {
                adWhirlLayout.setVisibility(View.GONE);
                return;
            } else {
                adWhirlLayout.setVisibility(View.VISIBLE);
            }

            AdView adView = new AdView(context);
            adView.setAdUnitId(AppConfig.QUATSCHB_BANNER);
            adView.setAdSize(AdSize.SMART_BANNER);

            FrameLayout adWhirl = (FrameLayout) context.findViewById(R.id.adwhirlAds);//layout id of FrameLayout in which banner must be displayed
            if (adWhirl != null) {
                // Old children are removed first, so the frame holds only this new AdView;
                // removeBanner relies on that when it destroys child 0.
                adWhirl.removeAllViews();
                adWhirl.setVisibility(View.VISIBLE);
                adWhirl.addView(adView);
                adView.loadAd(new AdRequest.Builder().build());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("bannerLogic", e);
        }
    }

    public static void openOwnProfile(Context context) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("a.c.user_id", SessionManager.getInstance().getUserId());
        context.startActivity(intent);
    }

    /**
     * Builds "HH:mm" in the device's default time zone, zero-padding both parts; 7 hours and 5
     * minutes gives "07:05".
     */
    public static String formatHourMinute(long time) {
        Date date = new Date(time);
        return ((date.getHours() < 10) ? "0" + date.getHours() : date.getHours()) + ":" + ((date.getMinutes() < 10) ? "0" + date.getMinutes() : date.getMinutes());
    }

    public static void openUserSelectSingle(Context context) {
        Intent intent = new Intent(context, UserSelectActivity.class);
        intent.putExtra("a.c.userselecttype", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; with density 1.5, 3 dp gives
     * 4.5 + 0.5 = 5 px. Negative dp values are truncated toward zero, so they are not rounded the
     * same way.
     */
    public static int dpToPx(int dp) {
        if (density < 0) {
            density = QuatschaApp.getAppContext().getResources().getDisplayMetrics().density;
        }
        return (int) (dp * density + 0.5f);
    }

    /**
     * Home at position value 6, with NEW_TASK so a non-activity context can call it.
     */
    public static void openHomeMainTab(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("a.c.homepos", 6);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Shows the current user's picture at size 2 in imgView and makes it a picker. A click in
     * server modes 3 and 4 may first go to the upload hint flow for the private album; otherwise a
     * list dialog offers camera, gallery and album choice. The three results come back to the
     * fragment's onActivityResult as request codes 1231, 1232 and 1233.
     */
    public static void setupProfilePicPicker(final Fragment fragment, QuatschaImageView imgView) {
        // The image view gets a handler on the main looper so its loading work can post back to
        // the UI thread.
        imgView.setThreadHandler(new Handler(Looper.getMainLooper()));
        setProfileImage(SessionManager.getInstance().getUser(), imgView, 2);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // in server modes 3 and 4 the upload hint for the private album comes first
                if (SessionManager.getInstance().getServerMode() == 3 || SessionManager.getInstance().getServerMode() == 4) {
                    // A private-album descriptor with code -2, so the upload hint counter is read
                    // and written under the key "uh-2", the same key openUploadFlow uses.
                    ResponseBody album = new ResponseBody();
                    album.message = v.getResources().getString(R.string.albumname_private);
                    album.code = -2;
                    album.totalCount = 3;
                    // The hint path is taken only while the counter is below 4, the same limit
                    // openUploadFlow checks before it increments.
                    if (AppConfig.getPrefs().getInt("uh" + album.code, 0) < 4) {
                        openUploadFlow(v.getContext(), album);
                        return;
                    }
                }
                String[] actions = new String[]{fragment.getString(R.string.upload_popup_pic), fragment.getString(R.string.upload_buttonselect), fragment.getString(R.string.upload_buttonalbum)};
                new ListDialog.ListDialogBuilder().setCancelable(true).setItems(actions).setTitle(
                        SessionManager.getInstance().getServerMode() == 3 || SessionManager.getInstance().getServerMode() == 4 ? R.string.profile_changeprofilepic_sex : R.string.profile_changeprofilepic).setItemListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                try {
                                    // A failure to start the camera is only printed, so the dialog
                                    // closes with no effect.
                                    MediaCapture.startImageCapture(fragment, 1231);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 1:
                                openGalleryFromFragment(fragment, 1232, 2, null);
                                break;
                            case 2:
                                Intent intent = new Intent(fragment.getActivity(), ChooseUGCContentActivity.class);
                                fragment.startActivityForResult(intent, 1233);
                                break;
                        }
                    }
                }).show(fragment.getFragmentManager(), "camdia");
            }
        });
    }

    /**
     * Shows one picture message in the content detail screen: the file name goes into the item's
     * text, and a one-item list opens at index 0.
     */
    public static void openPicMessageDetail(Context context, String fileName) {
        MediaItem mediaDetail = new MediaItem(MultimediaContentType.PicMsg, 0);
        mediaDetail.setText(fileName);

        ArrayList<MediaItem> imgList = new ArrayList<MediaItem>(1);
        imgList.add(mediaDetail);
        ItemList response = new ItemList(imgList);
        openUgcContentList(context, response, context.getString(R.string.ugcdetail_picmsgtitle), 0);
    }

    /**
     * Uses the resource as a java.util.Formatter pattern in the default locale; the args must
     * match its placeholders, or String.format throws.
     */
    public static String formatString(Resources resources, int id, Object... args) {
        return String.format(resources.getString(id), args);
    }

    public static void openHomeTopTab(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("a.c.homepos", 5);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * From API 24 the flags overload is used with 0 (the legacy mode) to avoid the deprecated
     * single-argument call; older levels only have the single-argument form.
     */
    public static Spanned fromHtmlCompat(String html) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(html, 0);
        }
        return Html.fromHtml(html);
    }

    /**
     * As with openChatRoom, clearTop decides FLAG_ACTIVITY_NEW_TASK, while CLEAR_TOP is always
     * added so an open conversation activity is reused.
     */
    public static void openPrivateMessage(Context context, int userId, boolean clearTop, boolean openKb, String msg) {
        Intent intent = new Intent(context, PrivateMessageDialogActivity.class);
        intent.putExtra("a.c.pm_partner_user_id", userId);
        intent.putExtra("a.c.openkb", openKb);
        intent.putExtra("a.c.msg", msg);

        if (clearTop)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Changes the given Spannable in place and returns the same object. For each emoticon index
     * every match of its code gets an ImageSpan over exactly the code's characters. smileyCodes is
     * read at the same indices as smileyImages, so it must be at least as long.
     */
    public static Spannable addEmoticons(Context context, Spannable address) {
        String addrStr = address.toString();

        // Only the image array's length bounds the loop; codes beyond it are never searched.
        int[] smileyImgIds = EmoticonData.smileyImages;
        int imgsLength = smileyImgIds.length;
        String[] smileyCodes = EmoticonData.smileyCodes;

        for (int i = 0; i < imgsLength; i++) {
            String smileyCode = smileyCodes[i];

            int indexOfEmo = 0;
            while (indexOfEmo != -1) {
                // The search runs on the plain string copy, not the Spannable, so the positions
                // found are used directly as span bounds on address.
                indexOfEmo = addrStr.indexOf(smileyCode, indexOfEmo);
                if (indexOfEmo != -1) {
                    ImageSpan span = new ImageSpan(context, smileyImgIds[i]);
                    address.setSpan(span, indexOfEmo, indexOfEmo + smileyCode.length(), 0);
                    if (!SessionManager.getInstance().isServerMuted() && (i == 3 || i == 4)) {
                        // without the capability, emoticons 3 and 4 are replaced with 4 spaces
                        addrStr = addrStr.replace(smileyCode, "    ");
                    }
                    // Moving past the matched code lets the next indexOf find later occurrences
                    // without matching the same text again.
                    indexOfEmo += smileyCode.length();
                }
            }
        }

        return address;
    }

    /**
     * Opens the user search with a list type and item id passed through unchanged.
     */
    public static void openUserSearch(Context context, int typeOfList, int itemID) {
        Intent intent = new Intent(context, UserSearchActivity.class);
        intent.putExtra("a.c.typeOfList", typeOfList);
        intent.putExtra("a.c.item_id", itemID);
        context.startActivity(intent);
    }

    /**
     * Short label for male or female; any other gender gives an empty string. A null gender
     * throws, because a switch on a null enum does; getGenderAbbreviation checks for null.
     */
    public static String getGenderShortLabel(Profile.Gender gender, Context context) {
        switch (gender) {
            case Male:
                return context.getString(R.string.system_sex_short_m);
            case Female:
                return context.getString(R.string.system_sex_short_f);
            default:
                return "";
        }
    }

    /**
     * Opens settings with no subpage extra, unlike openSettings which always sends subpage 5.
     */
    public static void openSettingsMain(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Prefers the live action bar height. Before layout that height is 0, so the theme's
     * actionBarSize attribute is used instead, converted to pixels. The result is 0 if neither is
     * available.
     */
    public static int getActionBarHeight(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        int result = 0;
        if (actionBar != null) {
            result = actionBar.getHeight();
            if (result != 0)
                return result;
        }

        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            result = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        return result;
    }

    /**
     * Reuses an existing settings activity through CLEAR_TOP and passes the subpage to open.
     */
    public static void openSettingsSubpage(Context context, int subPage) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("a.c.settsubpage", subPage);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }

    /**
     * Divides the screen width, less twice the sum of the two side margins, by the teaser size
     * plus a quarter margin, then doubles the count. The division is integer and comes before the
     * doubling, so the result is always even: width 1080, teaser 200+4 and margins (16+8)*2 = 48
     * give 1032/204 = 5, so 10.
     */
    public static int getTeaserColumnCount(Context context) {
        Resources resources = context.getResources();
        int teaserImageSize = resources.getDimensionPixelSize(R.dimen.teaser_img_size) + resources.getDimensionPixelSize(R.dimen.element_margin_quarter);
        int teaserImageMargin = (resources.getDimensionPixelSize(R.dimen.element_margin) + resources.getDimensionPixelSize(R.dimen.element_margin_half)) * 2;
        int columnCount = (resources.getDisplayMetrics().widthPixels - teaserImageMargin) / teaserImageSize * 2;
        return columnCount;
    }

    /**
     * Wraps one media item, typed from imgType, and opens the detail screen at index 0; imgSize is
     * stored as the item's media id.
     */
    public static void openImageDetail(Context context, int picId, int imgType, int imgSize) {
        MediaItem mediaDetail = new MediaItem(MultimediaContentType.fromIntegralType(imgType), picId);
        mediaDetail.setMediaId(imgSize);
        ArrayList<MediaItem> imgList = new ArrayList<MediaItem>(1);
        imgList.add(mediaDetail);
        ItemList response = new ItemList(imgList);
        openUgcContentList(context, response, context.getString(R.string.ugcdetail_picmsgtitle), 0);
    }

    /**
     * Width per cell when colCount cells share the display width with colCount-1 gaps: 1080 px, 3
     * columns and 6 px spacing give (1080-12)/3 = 356. Pixels lost to integer division are left
     * over at the edge.
     */
    public static int getChooseContentColumnWidth(Activity activity) {
        Resources resources = activity.getResources();
        int colCount = resources.getInteger(R.integer.choosecontentlist_columncount);
        int spacing = (int) resources.getDimension(R.dimen.choosecontentlist_spacing);
        return (getDisplayWidth(activity) - (colCount - 1) * spacing) / colCount;
    }

    /**
     * Opens a single hidden picture-message item with text. The item has content type 0, media id
     * 0, and the location id stored in its total field, where the detail screen receives it.
     */
    public static void openPicMessageWithText(Context context, int uploadId, String text, int locationId) {
        MediaItem mediaDetail = new MediaItem(MultimediaContentType.fromIntegralType(0), uploadId);
        mediaDetail.setMediaId(0);
        mediaDetail.hidden = true;
        mediaDetail.setText(text);
        mediaDetail.total = locationId;

        ArrayList<MediaItem> imgList = new ArrayList<MediaItem>(1);
        imgList.add(mediaDetail);
        ItemList response = new ItemList(imgList);
        openUgcContentList(context, response, context.getString(R.string.ugcdetail_picmsgtitle), 0);
    }

    /**
     * Same formula as getChooseContentColumnWidth, with the folder list's column count and spacing
     * resources.
     */
    public static int getChooseFolderColumnWidth(Activity activity) {
        Resources resources = activity.getResources();
        int colCount = resources.getInteger(R.integer.choosefolderlist_columncount);
        int spacing = (int) resources.getDimension(R.dimen.choosefolderlist_spacing);
        return (getDisplayWidth(activity) - (colCount - 1) * spacing) / colCount;
    }

    public static void openUgcAlbum(Context context, ResponseBody album, int userId) {
        Intent intent = new Intent(context, UGCAlbumActivity.class);
        intent.putExtra("a.c.album", album);
        intent.putExtra("a.c.user_id", userId);
        context.startActivity(intent);
    }

    /**
     * Same formula again, with the content list's column count and spacing.
     */
    public static int getContentListColumnWidth(Activity activity) {
        Resources resources = activity.getResources();
        int colCount = resources.getInteger(R.integer.contentlist_columncount);
        int spacing = (int) resources.getDimension(R.dimen.contentlist_spacing);
        return (getDisplayWidth(activity) - (colCount - 1) * spacing) / colCount;
    }

    /**
     * Single-item detail view with comments turned off; compare openUgcContentDetailWithComments
     * and openUgcContentLikes, which differ only in these extras.
     */
    public static void openUgcContentDetail(Context context, MediaItem content) {
        ArrayList<MediaItem> imgList = new ArrayList<MediaItem>(1);
        imgList.add(content);
        ItemList response = new ItemList(imgList);
        Intent intent = new Intent(context, UGCContentDetailActivity.class);
        intent.putExtra("a.c.List", response);
        intent.putExtra("a.c.lname", context.getString(R.string.ugcdetail_picmsgtitle));
        intent.putExtra("a.c.lindex", 0);
        intent.putExtra("a.c.showcomments", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Height of the default display's size as reported through the activity's window manager, in
     * pixels.
     */
    @SuppressLint("NewApi")
    public static int getDisplayHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Opens the detail pager on a prepared list at selectedIndex. Unlike the single-item variants
     * it adds no CLEAR_TOP flag.
     */
    public static void openUgcContentList(Context context, ItemList response, String listName, int selectedIndex) {
        Intent intent = new Intent(context, UGCContentDetailActivity.class);
        intent.putExtra("a.c.List", response);
        intent.putExtra("a.c.lname", listName);
        intent.putExtra("a.c.lindex", selectedIndex);
        context.startActivity(intent);
    }

    /**
     * Width counterpart of getDisplayHeight; all the column-width helpers here divide this value.
     */
    @SuppressLint("NewApi")
    public static int getDisplayWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Single-item detail with the comments shown and the openKb extra passed on.
     */
    public static void openUgcContentDetailWithComments(Context context, MediaItem content, boolean openKb) {
        ArrayList<MediaItem> imgList = new ArrayList<MediaItem>(1);
        imgList.add(content);
        ItemList response = new ItemList(imgList);
        Intent intent = new Intent(context, UGCContentDetailActivity.class);
        intent.putExtra("a.c.List", response);
        intent.putExtra("a.c.lname", context.getString(R.string.ugcdetail_picmsgtitle));
        intent.putExtra("a.c.lindex", 0);
        intent.putExtra("a.c.showcomments", true);
        intent.putExtra("a.c.openkb", openKb);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Sets dateBase to refTime, so the caller's Calendar is changed. todayInDays must be a local
     * day count built the same way: milliseconds plus the zone offset, divided by 86400000. Same
     * day gives "H:mm" with the hour unpadded, e.g. "9:05". One or two days earlier gives a
     * weekday label plus that time. Anything else, future times included, gives a relative span
     * string. Any exception is logged and gives "".
     */
    public static String formatShortDate(long todayInDays, Calendar dateBase, long refTime, Context context) {
        try {
            dateBase.setTimeInMillis(refTime);

            // Adding the zone offset before dividing counts days from local midnights, so a
            // message from shortly before local midnight still falls on its own calendar day.
            long refInDays = (refTime + dateBase.getTimeZone().getOffset(refTime)) / 86400000L;
            long diff = todayInDays - refInDays;
            String result = "";
            if (diff == 0) {
                result = dateBase.get(Calendar.HOUR_OF_DAY) + ":" + (dateBase.get(Calendar.MINUTE) < 10 ? "0" : "") + dateBase.get(Calendar.MINUTE);
            } else if (diff >= 1 && diff < 3) {
                switch (dateBase.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.SUNDAY:
                        result = QuatschaApp.getAppContext().getString(R.string.label_datesunday);
                        break;
                    case Calendar.MONDAY:
                        result = QuatschaApp.getAppContext().getString(R.string.label_datemonday);
                        break;
                    case Calendar.TUESDAY:
                        result = QuatschaApp.getAppContext().getString(R.string.label_datetuesday);
                        break;
                    case Calendar.WEDNESDAY:
                        result = QuatschaApp.getAppContext().getString(R.string.label_datewednesday);
                        break;
                    case Calendar.THURSDAY:
                        result = QuatschaApp.getAppContext().getString(R.string.label_datethursday);
                        break;
                    case Calendar.FRIDAY:
                        result = QuatschaApp.getAppContext().getString(R.string.label_datefriday);
                        break;
                    case Calendar.SATURDAY:
                        result = QuatschaApp.getAppContext().getString(R.string.label_datesaturday);
                        break;
                }
                result += " " + dateBase.get(Calendar.HOUR_OF_DAY) + ":" + (dateBase.get(Calendar.MINUTE) < 10 ? "0" : "") + dateBase.get(Calendar.MINUTE);
            } else {
                result += DateUtils.getRelativeTimeSpanString(context, refTime);
            }
            return result;
        } catch (Exception e) {
            Logger.logError("shortDate " + e.toString(), e);
        }
        return "";
    }

    /**
     * Single-item detail with the likes view requested through the "a.c.showlikes" extra.
     */
    public static void openUgcContentLikes(Context context, MediaItem content) {
        ArrayList<MediaItem> imgList = new ArrayList<MediaItem>(1);
        imgList.add(content);
        ItemList response = new ItemList(imgList);
        Intent intent = new Intent(context, UGCContentDetailActivity.class);
        intent.putExtra("a.c.List", response);
        intent.putExtra("a.c.lname", context.getString(R.string.ugcdetail_picmsgtitle));
        intent.putExtra("a.c.lindex", 0);
        intent.putExtra("a.c.showlikes", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Looks the id up in the server cache and returns the entry's name, or an empty string when
     * there is no entry.
     */
    public static String getUserName(int userId) {
        Location serverData = ServerCache.getInstance().getServer(userId);
        if (serverData != null) {
            return serverData.name;
        }
        return "";
    }

    /**
     * Passes the picked items and the target album on to the upload detail screen.
     */
    public static void openUploadDetail(Context context, ArrayList<ContentObject> uploadItems, ResponseBody album) {
        Intent intent = new Intent(context, UploadDetailActivity.class);
        intent.putExtra("a.c.ucontent", uploadItems);
        intent.putExtra("a.c.album", album);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Like getPeopleListColumnWidth but also takes two margins per item: 1080 px, 2 columns, 8 px
     * spacing and 4 px margin give (1080-8-16)/2 = 528.
     */
    public static int getPeopleListItemWidth(Activity activity, int colCount) {
        Resources resources = activity.getResources();
        int spacing = (int) resources.getDimension(R.dimen.peoplelistitem_spacing);
        int peoplelistitem_margin = (int) resources.getDimension(R.dimen.peoplelistitem_margin);
        return (getDisplayWidth(activity) - (colCount - 1) * spacing - colCount * 2 * peoplelistitem_margin) / colCount;
    }

    /**
     * In server modes 3 and 4, for a non-null album whose isError() is true, the upload hint
     * screen is shown at most four times per album code, counted in preferences under "uh"+code.
     * Counter 3 becomes 4 and the hint is shown; at 4 the call falls through to the normal upload
     * selection.
     */
    public static void openUploadFlow(Context context, ResponseBody album) {
        if (album != null && album.isError() && (SessionManager.getInstance().getServerMode() == 3 || SessionManager.getInstance().getServerMode() == 4)) {
            int pref = AppConfig.getPrefs().getInt("uh" + album.code, 0);
            if (pref < 4) {
                // The counter is saved before the hint starts, so every hint that is shown counts
                // toward the limit even if the user leaves at once.
                AppConfig.setIntPref("uh" + album.code, ++pref);
                Intent intent = new Intent(context, UploadHintActivity.class);
                intent.putExtra("a.c.album", album);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return;
            }
        }
        Intent intent = new Intent(context, UploadSelectActivity.class);
        intent.putExtra("a.c.album", album);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Column width for the people grid with spanCount columns and spanCount-1 gaps, without
     * per-item margins.
     */
    public static int getPeopleListColumnWidth(Activity activity, int spanCount) {
        Resources resources = activity.getResources();
        int spacing = (int) resources.getDimension(R.dimen.peoplelistitem_spacing);
        return (getDisplayWidth(activity) - (spanCount - 1) * spacing) / spanCount;
    }

    public static void openUploadSelect(Context context, ResponseBody album) {
        Intent intent = new Intent(context, UploadSelectActivity.class);
        intent.putExtra("a.c.album", album);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Picks one of four placeholder variants per gender from profileId % 4 + 1. imgSize 1 picks
     * the "_s" set, 2 the "_m" set, and any other value the "_l" set. Genders other than female
     * and male get the empty drawable. Id 10 gives 10 % 4 + 1 = 3, the third variant. A negative
     * id gives a remainder of 0 or below, which lands on the default case and so the fourth
     * variant.
     */
    public static int getPlaceholderDrawable(Profile.Gender gender, int imgSize, int profileId) {
        profileId = profileId % 4 + 1;
        switch (imgSize) {
            case 1:
                if (gender == Profile.Gender.Female) {
                    switch (profileId) {
                        case 1:
                            return R.drawable.w01_s;
                        case 2:
                            return R.drawable.w02_s;
                        case 3:
                            return R.drawable.w03_s;
                        default:
                            return R.drawable.w04_s;
                    }
                } else if (gender == Profile.Gender.Male) {
                    switch (profileId) {
                        case 1:
                            return R.drawable.m01_s;
                        case 2:
                            return R.drawable.m02_s;
                        case 3:
                            return R.drawable.m03_s;
                        default:
                            return R.drawable.m04_s;
                    }
                } else {
                    return R.drawable.empty;
                }
            case 2:
                if (gender == Profile.Gender.Female) {
                    switch (profileId) {
                        case 1:
                            return R.drawable.w01_m;
                        case 2:
                            return R.drawable.w02_m;
                        case 3:
                            return R.drawable.w03_m;
                        default:
                            return R.drawable.w04_m;
                    }
                } else if (gender == Profile.Gender.Male) {
                    switch (profileId) {
                        case 1:
                            return R.drawable.m01_m;
                        case 2:
                            return R.drawable.m02_m;
                        case 3:
                            return R.drawable.m03_m;
                        default:
                            return R.drawable.m04_m;
                    }
                } else {
                    return R.drawable.empty;
                }
            default:
                if (gender == Profile.Gender.Female) {
                    switch (profileId) {
                        case 1:
                            return R.drawable.w01_l;
                        case 2:
                            return R.drawable.w02_l;
                        case 3:
                            return R.drawable.w03_l;
                        default:
                            return R.drawable.w04_l;
                    }
                } else if (gender == Profile.Gender.Male) {
                    switch (profileId) {
                        case 1:
                            return R.drawable.m01_l;
                        case 2:
                            return R.drawable.m02_l;
                        case 3:
                            return R.drawable.m03_l;
                        default:
                            return R.drawable.m04_l;
                    }
                } else {
                    return R.drawable.empty;
                }
        }
    }

    /**
     * Opens the profile screen for one user id with no list to page through.
     */
    public static void openProfile(Context context, int profileId) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("a.c.user_id", profileId);
        context.startActivity(intent);
    }

    /**
     * Null-safe short gender text; null and genders other than male and female give an empty
     * string.
     */
    public static String getGenderAbbreviation(Profile.Gender gender) {
        if (gender == null) {
            return "";
        } else {
            switch (gender) {
                case Male:
                    return QuatschaApp.getAppContext().getString(R.string.gender_male_abr);
                case Female:
                    return QuatschaApp.getAppContext().getString(R.string.gender_female_abr);
                default:
                    return "";
            }
        }
    }

    /**
     * Keeps only Profile entries with a positive user id and hands them to the app as pending
     * entities before the profile screen starts, so that screen can read them when it opens. Other
     * entries are dropped, and the list may come out empty.
     */
    public static void openProfileWithList(Context context, int profileId, ArrayList<?> entities) {
        ArrayList<Profile> profileEntities = new ArrayList<Profile>();
        for (Object entity : entities) {
            if (entity instanceof Profile) {
                Profile user = (Profile) entity;
                if (user.getUserId() > 0) {
                    profileEntities.add(user);
                }

            }
        }
        QuatschaApp.setPendingEntities(profileEntities);
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("a.c.user_id", profileId);
        context.startActivity(intent);
    }

    /**
     * Applies the same landscape-phone rule as showBanner to a configuration the caller passes in,
     * without creating an ad. Exceptions, such as a missing container, are ignored without
     * logging.
     */
    public static void updateBannerVisibility(Configuration config, Activity context) {
        if (isBannerEnabled(AppConfig.QUATSCHB_BANNER)) {
            try {
                LinearLayout adWhirlLayout = (LinearLayout) context.findViewById(R.id.adwhirlContainer);
                boolean xlargeTablet = context.getResources().getBoolean(R.bool.istablet);
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && !xlargeTablet) {
                    adWhirlLayout.setVisibility(View.GONE);
                } else {
                    adWhirlLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Hands the whole media item to the video screen and reuses an existing one through CLEAR_TOP.
     */
    public static void openVideo(Context context, MediaItem content) {
        Intent intent = new Intent(context, ShowVideoActivity.class);
        intent.putExtra("a.c.content", content);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Returns true when the feature may be used. Premium users always pass, as do unrestricted
     * features or freemium turned off. Feature 46 has its own exemptions and dialog. For other
     * restricted features the generic dialog is shown unless showPopup is given as false, and the
     * result is false.
     */
    public static boolean checkFreemiumFeature(int featureId, Context context, FragmentManager mgr, boolean... showPopup) {
        if (BillingHelper.isPremium()) {
            return true;
        }
        if (BillingHelper.isFreemiumEnabled() && BillingHelper.isFeatureRestricted(featureId)) {
            if (featureId == 46) {
                // Feature 46 passes when pageCount is 0, or when privacy is accepted and the
                // current user has a pending photo.
                if (AppConfig.pageCount == 0 || (AppConfig.privacyAccepted && SessionManager.getInstance().getUser() != null && SessionManager.getInstance().getUser().hasPendingPhoto())) {
                    return true;
                }
                RoomMessageFreemiumDialog srmfd = new RoomMessageFreemiumDialog();
                srmfd.show(mgr, "freemiumwriterm");
                QuatschaApp.trackEvent("billing", "openBillingFeature_46", "", 0L);
                return false;
            }

            // No showPopup argument counts as true; only an explicit false stops the dialog, and
            // the feature stays blocked either way.
            if ((showPopup.length > 0 && showPopup[0]) || showPopup.length == 0) {
                showFreemiumDialog(featureId, context, mgr);
            }
            return false;
        }
        return true;
    }

    /**
     * Opens the welcome screen with CLEAR_TOP only, unlike logout, which clears the whole task.
     */
    public static void openWelcome(Context context) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * A null or empty ad unit id disables banners. Otherwise banners are off only when freemium is
     * on, feature 45 is restricted and the user is premium, so they also show when freemium is
     * off.
     */
    public static boolean isBannerEnabled(String bannerId) {
        if (bannerId == null || bannerId.length() == 0)
            return false;

        if (BillingHelper.isFreemiumEnabled() && BillingHelper.isFeatureRestricted(45) && BillingHelper.isPremium()) {
            return false;
        }

        return true;
    }

    /**
     * Hides the container, destroys the AdView that showBanner left as the frame's first child,
     * then empties the frame. Missing views are skipped, and any exception is logged.
     */
    public static void removeBanner(Activity context) {
        try {
            FrameLayout adLayout = (FrameLayout) context.findViewById(R.id.adwhirlAds);
            LinearLayout adLayout2 = (LinearLayout) context.findViewById(R.id.adwhirlContainer);
            if (adLayout2 != null) {
                adLayout2.setVisibility(View.GONE);
            }
            if (adLayout != null) {
                View avObj = adLayout.getChildAt(0);
                if (avObj instanceof AdView) {
                    AdView av = (AdView) avObj;
                    // destroy() is called before the view is removed so the ad view's resources
                    // are released and not left running after it is detached.
                    av.destroy();
                    Logger.logInfo("destroy AD");
                }
                adLayout.removeAllViews();
            }
        } catch (Exception e) {
            Logger.logError("removeBanner", e);
        }
    }

    /**
     * Keeps left and top, sets the chosen side to targetSize and scales the other side by the same
     * factor. The factor is targetSize / side. For
     * example, a 400x200 rect BY_WIDTH to 100 gives factor 0.25 and height 50.
     */
    public static Rect scaleRect(Rect rect, int targetSize, ScaleMode mode) {
        // A zero-length source side gives a factor of 0, so the scaled side becomes 0 instead of
        // the division failing; a 0x200 rect BY_WIDTH to 100 gives a 100x0 rect.
        if (mode == ScaleMode.BY_HEIGHT) {
            float factor = rect.height() == 0 ? 0f : (float) targetSize / rect.height();
            int width = Math.round(rect.width() * factor);
            return new Rect(rect.left, rect.top, width + rect.left, targetSize + rect.top);
        }
        float factor = rect.width() == 0 ? 0f : (float) targetSize / rect.width();
        int height = Math.round(rect.height() * factor);
        return new Rect(rect.left, rect.top, targetSize + rect.left, height + rect.top);
    }

    /**
     * Chooses which side of the rect scaleRect sets to the target size; any mode other than
     * BY_HEIGHT, including null, scales by width.
     */
    public enum ScaleMode {
        BY_WIDTH,
        BY_HEIGHT
    }

}
