/*
 * Renders one news entry as a vertical card with a picture, formatted text, an optional title, a
 * relative time, a per-type icon that opens a popup menu, and an optional action button. The
 * constructors inflate the layout, and callers then bind each entry through bindNewsItem, or
 * through bindNewsItemDefault, which has no action button. Binding stores the type in newsType,
 * and the popup's click listener reads that field later, so its freemium gates follow the most
 * recent bind. Types 1, 3 and 7 are gated by freemium features 10, 23 and 24 both when the picture
 * is drawn and when the user clicks.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.CreateActivityEventActivity;
import at.meldalin.quatscha.activities.InformationDetailActivity;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import app.model.BillingHelper;
import app.billing.ActionCommands;
import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.ProfileListCache;
import app.billing.SessionManager;
import app.model.ResponseBody;
import app.util.ChatDialogs;
import app.util.ConnectionHelper;
import app.util.ReportParams;
import app.util.UiHelper;

import java.util.ArrayList;

public class NewsPicAndIconView extends LinearLayout {

  // icon per news type, 0 means no icon
  static int[] typeIconResIds = new int[] {
      R.drawable.nd_ic_menu_messages,
      R.drawable.card_selector,
      R.drawable.card_selector,
      R.drawable.card_selector,
      0,
      0,
      0,
      R.drawable.card_selector,
      0,
      0,
      R.drawable.card_selector
  };

  private QuatschaImageView picView;
  private TextView timeView;
  private ImageView iconView;
  private TextView textView;
  private TextView titleView;
  private Button actionButton;
  protected View bottomSeparator;
  protected View rootView;
  /**
   * Written only by bindNewsItem. The popup listener reads this field, not the newsType argument
   * passed to showPopupMenu.
   */
  private int newsType;

  public NewsPicAndIconView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  public NewsPicAndIconView(Context context) {
    super(context);
    initViews(context);
  }

  /**
   * Inflates and wraps the layout and initiates
   * all subviews.
   *
   * @param context the context
   */
  public void initViews(Context context) {
    // Because this view is passed as the parent, the layout's children are attached to this
    // LinearLayout, and the returned rootView is this view itself.
    rootView = LayoutInflater.from(context).inflate(R.layout.view_newspicandicon, this);// Hier wird das obere Layout in einer Variable gespeichert
    picView = (QuatschaImageView) rootView.findViewById(R.id.newspicandicon_pic);
    timeView = (TextView) rootView.findViewById(R.id.newspicandicon_time);
    bottomSeparator = rootView.findViewById(R.id.newspicandicon_bottomseparator);
    iconView = (ImageView) rootView.findViewById(R.id.newspicandicon_icon);
    textView = (TextView) rootView.findViewById(R.id.newspicandicon_text);
    titleView = (TextView) rootView.findViewById(R.id.newspicandicon_title);
    actionButton = (Button) rootView.findViewById(R.id.newspicandicon_actionbutton);

    this.setOrientation(VERTICAL);
  }

  /**
   * Replaces only the box's top margin with half an element margin, keeping the left, right and
   * bottom margins. It changes the existing params object in place.
   */
  protected void adjustBoxMargins() {
    RelativeLayout boxView = (RelativeLayout) rootView.findViewById(R.id.newspicandicon_box);
    ViewGroup.MarginLayoutParams parms = (ViewGroup.MarginLayoutParams) boxView.getLayoutParams();
    parms.setMargins(parms.leftMargin, getContext().getResources().getDimensionPixelSize(R.dimen.element_margin_half), parms.rightMargin, parms.bottomMargin);
  }

  /**
   * Builds menu items from the newsType argument. Type 2 gets message, profile and album. Types 1,
   * 3, 7 and 10 get message, profile, block or unblock, and add or remove friend. Type 0 adds no
   * items and opens a private message at once, yet the popup is still shown. Other types get an
   * empty menu.
   */
  public void showPopupMenu(View view, final ConnectionHelper connectionHelper, final Context context,
      final Profile profile, final ArrayList<MediaItem> items, int newsType, int ecat) {
    PopupMenu popup = new PopupMenu(context, view);
    Menu menu = popup.getMenu();
    switch (newsType) {
      case 2:
        menu.add(0, R.id.peopleListMenu_privMsg, 0, R.string.entermsg_title_whisper);
        menu.add(0, R.id.newsPicAndIcon_openProfile, 0, R.string.teaser_openprofile);
        menu.add(0, R.id.newsPicAndIcon_openAlbum, 0, R.string.teaser_openalbum);
        break;
      case 1:
      case 10:
      case 7:
      case 3:
        menu.add(0, R.id.peopleListMenu_privMsg, 0, R.string.entermsg_title_whisper);
        menu.add(0, R.id.newsPicAndIcon_openProfile, 0, R.string.teaser_openprofile);
        // The block/unblock choice depends on isFavorite, and the add/remove-friend choice on
        // isVerified.
        if (profile.isFavorite()) {
          menu.add(0, R.id.newsPicAndIcon_unblock, 0, R.string.cmd_unblock);
        } else {
          menu.add(0, R.id.newsPicAndIcon_block, 0, R.string.cmd_block);
        }
        if (profile.isVerified()) {
          menu.add(0, R.id.newsPicAndIcon_removeasfriend, 0, R.string.chatroom_removefriend);
        } else {
          menu.add(0, R.id.newsPicAndIcon_addasfriend, 0, R.string.chatroom_addfriend);
        }
        break;
      case 0:
        UiHelper.openPrivateMessage(getContext(), profile.getUserId(), false, true, null);
        break;
    }

    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Each gate casts the context to FragmentActivity, so any other context throws
        // ClassCastException here. A failed check returns false and leaves the item unhandled.
        if (NewsPicAndIconView.this.newsType == 1
            && !UiHelper.checkFreemiumFeature(10, context,
            ((FragmentActivity) context).getSupportFragmentManager())) {
          return false;
        }
        if (NewsPicAndIconView.this.newsType == 3
            && !UiHelper.checkFreemiumFeature(23, context,
            ((FragmentActivity) context).getSupportFragmentManager())) {
          return false;
        }
        if (NewsPicAndIconView.this.newsType == 7
            && !UiHelper.checkFreemiumFeature(24, context,
            ((FragmentActivity) context).getSupportFragmentManager())) {
          return false;
        }
        // This billing check applies to every item once the freemium gates pass: it tracks the
        // event, opens the upgrade screen and stops.
        if (BillingHelper.needsBillingCheck()) {
          QuatschaApp.trackEvent("billing", "openBillingMenuCheckBilling", "",
              0L);
          UiHelper.openUpgrade(getContext());
          return false;

        }
        if (item.getItemId() == R.id.newsPicAndIcon_reportContent) {
          // Uses the first media item, so items must be non-null and non-empty on this path. The
          // message text switches to the video variant when that item isVisible.
          MediaItem firstItem = items.get(0);
          String reportText =
              getResources().getString(R.string.cmd_report_popup) + " LiveContent "
                  + firstItem.getLevel() + " - " + firstItem.getDescription();
          int textId = R.string.manageimage_notifypic;
          if (firstItem.isVisible()) {
            textId = R.string.manageimage_notifyvideo;
          }
          String btnText =
              getResources()
                  .getString(textId);
          ChatDialogs.showReportDialog(new ReportParams().setCancelable(false)
              .setDismissible(firstItem.isApproved()).setTitle(reportText).setMessage(btnText)
              .setPriority(firstItem.getMediaId()).setFlags(firstItem.getLevel()), context);
        } else if (item.getItemId() == R.id.newsPicAndIcon_openProfile) {
          UiHelper.openProfile(context, profile.getUserId());
        } else if (item.getItemId() == R.id.newsPicAndIcon_openAlbum) {
          // Copies the first item's flags and label into a ResponseBody. Feature 16 is only
          // checked when that body is not unavailable.
          ResponseBody rb = new ResponseBody();
          rb.code = items.get(0).getFlags();
          rb.message = items.get(0).getLabel();
          if (!rb.isUnavailable()
              && !UiHelper.checkFreemiumFeature(16, context,
              ((FragmentActivity) context).getSupportFragmentManager())) {
            return false;
          }
          UiHelper.openUgcAlbum(context, rb, profile.getUserId());
        } else if (item.getItemId() == R.id.peopleListMenu_privMsg) {
          UiHelper.openPrivateMessage(getContext(), profile.getUserId(), false, false, null);
        } else if (item.getItemId() == R.id.newsPicAndIcon_block) {
          // Only blocking checks the context type and logs instead of failing. Add friend casts
          // the context directly.
          if (context instanceof FragmentActivity) {
            ChatDialogs.showBlockDialog(((FragmentActivity) context).getSupportFragmentManager(), profile);
          } else {
            Logger.logWarning("context is not FragmentActivity!!! BlockUserDialogFragment can't" +
                " be shown!!!");
          }
        } else if (item.getItemId() == R.id.newsPicAndIcon_addasfriend) {
          ActionCommands.addFriend(profile, (FragmentActivity) context);
        } else if (item.getItemId() == R.id.newsPicAndIcon_removeasfriend) {
          ActionCommands.removeFriend(profile);
        } else if (item.getItemId() == R.id.newsPicAndIcon_unblock) {
          ActionCommands.unblockUser(profile);
        }
        return true;
      }
    });
    popup.show();
  }

  /**
   * Binds one entry. Which of dispParams is used depends on type: index 0 is the title and index 1
   * the body for types 4, 5, 6, 8 and 10, and index 1 alone for type 9. actionData must be a
   * String for actionType 1 and 3 and an Integer for 4 to 6. connectionHelper and eventCategoryId
   * are passed on to the popup, and eventCategoryId also to action 8.
   */
  public void bindNewsItem(final Context context, final ConnectionHelper connectionHelper,
      final Handler threadHandler, final int type,
      int dispStringId, final String[] dispParams, final long timeMillis,
      final Profile profile, final String actionLabel, final int actionType,
      final ArrayList<MediaItem> items, final Object actionData,
      final int eventCategoryId) {

    newsType = type;
    picView.setThreadHandler(threadHandler);
    picView.setScaleType(ImageView.ScaleType.CENTER_CROP);

    // Converts 88 dp to pixels and truncates. At density 2.0 that gives 176 px, and at 1.5 it
    // gives 132 px.
    picView.setInitialHeight((int) (88 * QuatschaApp.getAppContext().getResources().getDisplayMetrics().density));
    picView.setInitialWidth((int) (88 * QuatschaApp.getAppContext().getResources().getDisplayMetrics().density));
    picView.setImageFitType(1);

    if (profile != null) {
      // A silent freemium check (null context, no dialog) that fails raises nudityStatus to 4.
      // Other types always pass 0 to setProfileImage.
      int nudityStatus = 0;
      if (type == 1) {
        if (!UiHelper.checkFreemiumFeature(10, null, null, false)) {
          nudityStatus = 4;
        }
      } else if (type == 3) {
        if (!UiHelper.checkFreemiumFeature(23, null, null, false)) {
          nudityStatus = 4;
        }

      } else if (type == 7) {
        if (!UiHelper.checkFreemiumFeature(24, null, null, false)) {
          nudityStatus = 4;
        }
      }
      UiHelper.setProfileImage(profile, picView, 1, nudityStatus);
    } else {
      // With no profile the server's Image is shown; with no connected server, picView keeps
      // whatever image it already had.
      if (SessionManager.getInstance().getConnectedServer() != null) {
        picView.setImageResource(SessionManager.getInstance().getConnectedServer().getRank());
      }
    }
    // Opens the profile after the same per-type gates as the popup. Action types 4 to 9 later
    // replace the text and time listeners set here. When profile is null, the listeners from an
    // earlier bind are not cleared.
    if (profile != null) {
      OnClickListener showProfileYesNoDialog = new OnClickListener() {

        @Override
        public void onClick(View view) {
          if (type == 1) {
            if (!UiHelper.checkFreemiumFeature(10, context,
                ((FragmentActivity) context).getSupportFragmentManager())) {
              return;
            }
          } else if (type == 3) {
            if (!UiHelper.checkFreemiumFeature(23, context,
                ((FragmentActivity) context).getSupportFragmentManager())) {
              return;
            }
          } else if (type == 7) {
            if (!UiHelper.checkFreemiumFeature(24, context,
                ((FragmentActivity) context).getSupportFragmentManager())) {
              return;
            }
          }
          UiHelper.openProfile(context, profile.getUserId());
        }
      };
      picView.setOnClickListener(showProfileYesNoDialog);
      textView.setOnClickListener(showProfileYesNoDialog);
      timeView.setOnClickListener(showProfileYesNoDialog);
    }

    // Type 1 without feature 10 shows the bare string resource, with no parameters inserted.
    if (type == 1
        && !UiHelper.checkFreemiumFeature(10, null, null, false)) {
      textView.setText(dispStringId);
    } else {
      // Each parameter is wrapped in bold tags, formatted into the string and parsed as HTML. For
      // example, params {"7"} with "%1$s new" yield "<b>7</b> new", shown with a bold 7. If
      // dispStringId is 0 or less, the text from an earlier bind stays unless a type case below
      // sets it.
      if (dispStringId > 0) {
        String[] paramsWithHtml = new String[dispParams.length];
        for (int i = 0; i < dispParams.length; i++) {
          paramsWithHtml[i] = "<b>" + dispParams[i] + "</b>";
        }
        Spanned resultText =
            Html.fromHtml(context.getResources().getString(dispStringId, paramsWithHtml));
        textView.setText(resultText);
      }
    }

    if (timeMillis != 0) {
      timeView.setVisibility(View.VISIBLE);
      // Uses minute resolution, and times older than a week switch to an absolute date and time.
      // Flags 0 keeps the default formatting.
      timeView.setText(DateUtils.getRelativeDateTimeString(context, timeMillis, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
    } else {
      // The branch above sets the time view back to VISIBLE.
      timeView.setVisibility(View.GONE);
    }

    // The type indexes the array directly, so a type outside 0..10 throws
    // ArrayIndexOutOfBoundsException. The click listener captures this bind's profile, items and
    // type.
    if (typeIconResIds[type] > 0) {
      iconView.setVisibility(VISIBLE);
      iconView.setImageResource(typeIconResIds[type]);
      iconView.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          showPopupMenu(v, connectionHelper, context, profile, items, type, eventCategoryId);
        }
      });
    } else {
      iconView.setVisibility(GONE);
    }

    // The cast requires the icon to sit inside a RelativeLayout. The CENTER_VERTICAL rule added
    // for types 0 and 1 is never removed on a later bind.
    RelativeLayout.LayoutParams layoutParams =
        (android.widget.RelativeLayout.LayoutParams) iconView.getLayoutParams();
    // The title is hidden by default, and only types 4, 5, 6, 8 and 10 show it. The separator is
    // only ever hidden here, so it stays hidden on later binds of this view.
    titleView.setVisibility(View.GONE);
    switch (type) {
      case 0:
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        break;
      case 1:
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        break;
      case 2:
        bottomSeparator.setVisibility(View.GONE);
        break;
      case 3:
      case 7:
        bottomSeparator.setVisibility(GONE);
        break;
      case 4:
      case 5:
      case 6:
      case 8:
      case 10:
        titleView.setVisibility(View.VISIBLE);
        // If HTML conversion fails, the raw parameter is shown and the error logged. Below, a
        // result that is not Spannable fails the cast and falls back the same way.
        try {
          titleView.setText(UiHelper.fromHtmlCompat(dispParams[0]));
        } catch (Exception e) {
          titleView.setText(dispParams[0]);
          Logger.logError("", e);
        }
        bottomSeparator.setVisibility(GONE);
        // Type 8 keeps its text free of auto-linked web and email addresses.
        if (type != 8) {
          textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
          textView.setLinksClickable(true);
        }
        try {
          textView.setText(UiHelper.addEmoticons(getContext(),
              (Spannable) UiHelper.fromHtmlCompat(dispParams[1])));
        } catch (Exception e) {
          textView.setText(dispParams[1]);
          Logger.logError("", e);
        }
        break;
      case 9:
        bottomSeparator.setVisibility(GONE);
        try {
          textView.setText(UiHelper.addEmoticons(getContext(),
              (Spannable) UiHelper.fromHtmlCompat(dispParams[1])));
        } catch (Exception e) {
          textView.setText(dispParams[1]);
          Logger.logError("", e);
        }
        break;

    }
    // A visible title with no action button gives the time view a half-element top margin.
    if (titleView.getVisibility() == View.VISIBLE) {
      android.view.ViewGroup.MarginLayoutParams parms =
          (android.view.ViewGroup.MarginLayoutParams) timeView.getLayoutParams();
      if (actionType == 0) {
        parms.topMargin = context.getResources().getDimensionPixelSize(R.dimen.element_margin_half);
      }
    }
    // The label is set even when the button is hidden.
    actionButton
        .setVisibility(actionType == 0 ? View.GONE : View.VISIBLE);
    actionButton.setText(actionLabel);
    switch (actionType) {
      case 1:
        actionButton.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // Appends the device token to the survey URL when one exists, then opens it in
            // InformationDetailActivity with a survey title, and tracks the click.
            String surveyUrl = (String) actionData;
            if (AppConfig.deviceToken != null) {
              surveyUrl += AppConfig.deviceToken;
            }
            Intent startInfoDetailView = new Intent(context, InformationDetailActivity.class);
            startInfoDetailView.putExtra(
                "at.meldalin.quatscha.activities.intent_info_url", surveyUrl);
            startInfoDetailView
                .putExtra("a.c.q.a.i_i_t", context
                    .getString(R.string.info_survey));
            context.startActivity(startInfoDetailView);

            QuatschaApp.trackEvent("news", "surveyclick", "",
                0L);
          }
        });
        break;
      case 2:
        actionButton.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            UiHelper.openSettings(context);
          }
        });
        break;
      case 3:
        actionButton.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            String blogUrl = (String) actionData;
            Intent blogIntent = new Intent(Intent.ACTION_VIEW);
            blogIntent.setData(Uri.parse(blogUrl));
            context.startActivity(blogIntent);

            QuatschaApp.trackEvent("news", "blogclick", "",
                0L);
          }
        });
        break;
      // Cases 4, 5 and 6 open home events with modes 2, 1 and 3 for the Integer category held in
      // actionData. The same listener replaces the profile listener on the text and time views.
      case 4:
        OnClickListener listener1 = new OnClickListener() {
          @Override
          public void onClick(View v) {
            Integer eventCategoryId = (Integer) actionData;
            UiHelper.openHomeEvent(context, 2,
                eventCategoryId);
          }
        };

        actionButton
            .setOnClickListener(listener1);
        textView.setOnClickListener(listener1);
        timeView.setOnClickListener(listener1);
        break;
      case 5:
        OnClickListener listener2 = new OnClickListener() {
          @Override
          public void onClick(View v) {
            Integer eventCategoryId = (Integer) actionData;
            UiHelper
                .openHomeEvent(context, 1, eventCategoryId);

          }
        };
        actionButton
            .setOnClickListener(listener2);
        textView.setOnClickListener(listener2);
        timeView.setOnClickListener(listener2);
        break;
      case 6:
        OnClickListener listener3 = new OnClickListener() {
          @Override
          public void onClick(View v) {
            Integer eventCategoryId = (Integer) actionData;
            UiHelper.openHomeEvent(context,
                3, eventCategoryId);
          }
        };
        actionButton.setOnClickListener(listener3);
        textView.setOnClickListener(listener3);
        timeView.setOnClickListener(listener3);
        break;
      case 7:
        OnClickListener listener4 = new OnClickListener() {
          @Override
          public void onClick(View v) {
            UiHelper.openHomeEvent(context, 0);
          }
        };
        actionButton.setOnClickListener(listener4);
        textView.setOnClickListener(listener4);
        timeView.setOnClickListener(listener4);
        break;
      case 8:

        OnClickListener listener8 = new OnClickListener() {
          @Override
          public void onClick(View v) {
            // A current category from 1 up to the entry count shows the max-reached error. For
            // example, with 3 entries a current category of 2 errors, while 0 starts creation.
            // Creation passes the eventCategoryId argument, not actionData.
            if (ProfileListCache.getCurrentCategory() > 0 && ProfileListCache.getCurrentCategory() <= ProfileListCache.countEntries()) {
              InAppNotificationView.InAppNotification.showErrorText(context.getString(R.string.activityevent_maxerror,
                  ProfileListCache.countEntries()));
              QuatschaApp.trackEvent("activityevent", "startCreate_maxReached_news", "",
                  0L);
            } else {
              Intent intent = new Intent(getContext(), CreateActivityEventActivity.class);
              intent.putExtra("a.c.ecat", eventCategoryId);
              context.startActivity(intent);
              QuatschaApp.trackEvent("activityevent",
                  "startCreate_news", "", 0L);
            }
          }
        };

        actionButton.setOnClickListener(listener8);
        textView.setOnClickListener(listener8);
        timeView.setOnClickListener(listener8);
        break;
      case 9:
        OnClickListener listener9 = new OnClickListener() {
          @Override
          public void onClick(View v) {
            UiHelper.openCommunityInquiries(context, true);
          }
        };
        actionButton.setOnClickListener(listener9);
        textView.setOnClickListener(listener9);
        timeView.setOnClickListener(listener9);
        break;
      case 10:
        actionButton.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            // Without a profile this button does nothing.
            if (profile != null) {
              UiHelper.openPrivateMessage(context, profile.getUserId(), false, false, "");
            }
          }
        });
        break;
    }
  }

  /**
   * Binds with no label and actionType 0, so the button is hidden. timeParam goes in as
   * actionData, but no case reads it when actionType is 0.
   */
  public void bindNewsItemDefault(Context context, ConnectionHelper cHelper, Handler threadHandler, int type,
                                  int dispStringId, String[] dispParams, long timeMillis, Profile profile,
                                  ArrayList<MediaItem> items, String timeParam, int eventCategoryId) {
    bindNewsItem(context, cHelper, threadHandler, type, dispStringId, dispParams, timeMillis, profile, null, 0,
        items, timeParam, eventCategoryId);
  }

  public TextView getTextView() {
    return textView;
  }

}
