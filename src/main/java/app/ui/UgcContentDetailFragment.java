/*
 * Shows a list of media items one at a time in a ViewPager, with a front overlay of counts and
 * icons and with an info panel and a comment panel that slide in over it. The list and its sort
 * filter come in as fragment arguments or are fetched through RequestSender. Each server answer
 * reaches onResponse, which checks the request type and then updates contentList, the current
 * item, the comment list or the album view, often writing the changed item and page back to
 * EntityCache. Changing page sets currentIndex and currentItem and calls showContent, which binds
 * every text and icon and starts a fetch for items not yet loaded. Like, favourite and description
 * edits change the item locally before the request is sent. The pager adapter is detached in
 * onStop and reattached in onStart, and EventBus registration follows the same pairing.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.SortFilter;
import at.meldalin.quatscha.entities.UserInfo;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.CommentListHeaderView;
import at.meldalin.quatscha.views.EnterMessageView;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.QuatschaImageView;
import at.meldalin.quatscha.views.UGCAlbumView;
import at.meldalin.quatscha.views.UserProfileShortView;

import app.adapters.ImagePagerAdapter;
import app.adapters.PersonListAdapter;
import app.base.BaseFragment;
import app.billing.ActionCommands;
import app.billing.EntityCache;
import app.billing.Logger;
import app.billing.RequestSender;
import app.billing.SessionManager;
import app.dialogs.AlbumChooserDialog;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.InputDialogFragment;
import app.dialogs.MessageDialog;
import app.events.ProfileChangedEvent;
import app.model.ItemList;
import app.model.ResponseBody;
import app.request.ArrayRequest;
import app.request.BoolPairRequest;
import app.request.BooleanStringRequest;
import app.request.DeviceSettingsRequest;
import app.request.MediaItemRequest;
import app.request.MediaCommentsRequest;
import app.request.FlagRequest;
import app.request.MediaTextRequest;
import app.request.IntPairBoolRequest;
import app.request.ModeRequest;
import app.request.PairEntityRequest;
import app.request.PlaceListRequest;
import app.request.RemoveItemsRequest;
import app.request.SetIntRequest;
import app.request.StatsUploadRequest;
import app.util.ChatDialogs;
import app.util.ReportParams;
import app.util.UiHelper;

import network.ResponseEvent;

import java.util.ArrayList;

public class UgcContentDetailFragment extends BaseFragment {

  // view pager
  private ViewPager viewPager;
  // paging
  private int currentIndex;
  /**
   * The MediaItem list behind the pager. It is null until it is passed as an argument or arrives
   * in a PlaceListRequest answer, and several handlers return early while it is null.
   */
  private ItemList contentList; // of MediaItem
  private ImagePagerAdapter pagerAdapter;
  /**
   * Key for fetching and caching the page in EntityCache. It comes from the arguments, or from
   * contentList.newsItem when only the list was passed.
   */
  private SortFilter listParam;
  /**
   * Holds the page counter. updatePageCounter shows it only when the adapter has more than one
   * page.
   */
  private View piccountContainer;
  private TextView piccountText;

  private TextView likeCount;
  private ImageView likeIcon;
  private TextView favCount;
  private ImageView favIcon;
  private TextView commentCount;
  private TextView descText;
  private TextView nicknameText;
  private QuatschaImageView profilePic; // front-side
  /**
   * The item at currentIndex as last bound. It is set on page change, on the first bind at index 0
   * and after each MediaItemRequest answer, and most click handlers and responses act on it.
   */
  private MediaItem currentItem;
  private View statusBar;
  private View quickInfo;
  /**
   * When true, showContent hides the page counter, quick info and status bar. Each teaser tap on
   * an item that is not visible flips it.
   */
  private boolean statusExpanded;

  // back-side info
  private View infoContainer;
  private TextView dateText;
  private TextView viewsText;
  private TextView infoNicknameText;
  private QuatschaImageView infoProfilePic;
  private UserProfileShortView userProfileShort;
  private TextView infoLikeCountText;
  private TextView infoLikeTitleText;
  /**
   * Album answer from the PairEntityRequest sent by showInfo. It is null until that answer
   * arrives, and onAlbumClick does nothing while it is null.
   */
  private ResponseBody albumData;
  private UGCAlbumView albumView;
  private View infoLikeContainer;
  /**
   * Shown only for the user's own items; showContent attaches onDescEditClick to it.
   */
  private View descEdit;

  // comment panel
  private View commentContainer;
  private CommentListHeaderView commentHeader;
  private PersonListAdapter commentAdapter;
  private EnterMessageView enterComment;

  // background layer behind the info and comment panels
  private View infoBackground;

  /**
   * Attached to the comment list header in onCreateView, so a tap on the header closes the comment
   * panel.
   */
  private View.OnClickListener onInfoClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      hideCommentPanel();
    }
  };

  /**
   * Checks are ordered. A rejected item shows its server message, a new item shows the
   * not-validated note, and a visible item opens the video. Any other item toggles the overlay,
   * except a PicMsg item, which ignores the tap.
   */
  private View.OnClickListener onPagerTeaserClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (currentItem.isRejected()) {
        new MessageDialog.MessageDialogBuilder().setCancelable(true).setMessage(currentItem.message).show(getFragmentManager(), "");
        return;
      }
      if (currentItem.isNew()) {
        new MessageDialog.MessageDialogBuilder().setCancelable(true).setMessageRes(R.string.content_notvalidated).show(getFragmentManager(), "");
        return;
      }
      if (currentItem.isVisible()) {
        UiHelper.openVideo(getActivity(), currentItem);
      } else {
        if (currentItem.isPicMsg()) {
          return;
        }
        // The overlay is hidden at present, so the three views fade in and are made visible at
        // once.
        if (statusExpanded) {
          Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_teaser);
          piccountContainer.startAnimation(anim);
          piccountContainer.setVisibility(View.VISIBLE);

          anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_teaser);
          quickInfo.startAnimation(anim);
          quickInfo.setVisibility(View.VISIBLE);

          anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_teaser);
          statusBar.startAnimation(anim);
          statusBar.setVisibility(View.VISIBLE);
        } else {
          // One Animation instance is shared by all three views. Because fill-after is off, the
          // views would snap back when it ends, so they are set GONE in onAnimationEnd.
          Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout_teaser);
          anim.setFillAfter(false);
          anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
              piccountContainer.setVisibility(View.GONE);
              quickInfo.setVisibility(View.GONE);
              statusBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
          });
          piccountContainer.startAnimation(anim);
          quickInfo.startAnimation(anim);
          statusBar.startAnimation(anim);
        }
        // Flipped after the animations start, so the next tap takes the other branch.
        statusExpanded = !statusExpanded;
      }
    }
  };

  /**
   * Asks again from offset 0 for 20 more than currently held. For example, with 20 held the count
   * is 40, and with none held it is also 40.
   */
  private View.OnClickListener onLoadMoreClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      int count;
      if (currentItem.items != null) {
        count = currentItem.items.size() + 20;
      } else {
        count = 40;
      }
      RequestSender.sendEntityRequest(currentItem, 0, count, connectionHelper, connectionHelper.newTimedRequestId());
    }
  };

  /**
   * The row is looked up by the id argument cast to int, not by the position. A null user is
   * skipped, and any exception is only logged.
   */
  private AdapterView.OnItemClickListener onCommentItemClick = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
      try {
        if (commentAdapter != null) {
          UserInfo selectedUser = commentAdapter.getItem((int) l);
          if (selectedUser != null) {
            UiHelper.openProfile(getActivity(), selectedUser.getLocationId());
          }
        }
      } catch (Exception ex) {
        Logger.logError("", ex);
      }
    }
  };

  /**
   * Closes whichever panels are visible. Both checks run, so one tap can close both panels.
   */
  private View.OnClickListener onBackgroundClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {

      if (commentContainer.getVisibility() == View.VISIBLE) {
        hideCommentPanel();
      }
      if (infoContainer.getVisibility() == View.VISIBLE) {
        hideInfoPanel();
      }
    }
  };

  private View.OnClickListener onInfoBodyClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      hideInfoPanel();
    }
  };

  /**
   * An available album first has to pass the freemium check, and an unavailable one opens straight
   * away. The current item's media id is passed along.
   */
  private View.OnClickListener onAlbumClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (albumData == null) {
        return;
      }
      if (!albumData.isUnavailable()) {
        if (!UiHelper.checkFreemiumFeature(16, getActivity(), getFragmentManager())) {
          return;
        }
      }
      UiHelper.openUgcAlbum(getActivity(), albumData, currentItem.getMediaId());
    }
  };

  /**
   * Once the freemium check passes, opens the user search for the current item's level.
   */
  private View.OnClickListener onAlbumAddClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (!UiHelper.checkFreemiumFeature(23, getActivity(), getFragmentManager())) {
        return;
      }
      UiHelper.openUserSearch(getActivity(), 11, currentItem.getLevel());
    }
  };

  /**
   * Bundle key for currentIndex. It is written in onSaveInstanceState and read in onCreateView and
   * onViewStateRestored.
   */
  private static String STATE_INDEX = "IS";

  /**
   * The item's media id is used as a user id here, matching the isOwn check in showContent.
   */
  private View.OnClickListener onProfileClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      UiHelper.openProfile(getActivity(), currentItem.getMediaId());
    }
  };

  /**
   * The row view's tag must be an Integer, and any other tag is ignored. The current item's level
   * and that value are sent as a pair.
   */
  private View.OnClickListener onCommentLikeTagClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Object o = view.getTag();
      if (o instanceof Integer) {
        int userId = (Integer) o;
        RequestSender.sendTwoIds(currentItem.getLevel(), userId, connectionHelper, connectionHelper.newTimedRequestId());
      }
    }
  };

  /**
   * Same tag rule as the like handler, but a different pair request is sent for the current item's
   * level and the tag value.
   */
  private View.OnClickListener onCommentReportTagClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Object o = view.getTag();
      if (o instanceof Integer) {
        int userId = (Integer) o;
        RequestSender.sendIdPair(currentItem.getLevel(), userId, connectionHelper, connectionHelper.newTimedRequestId());
      }
    }
  };

  private View.OnClickListener onDescEditClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Only the current item's own level is sent, so the text applies to this one item.
      showMultiselectAlbumDialog(currentItem, new int[]{currentItem.getLevel()});
    }
  };

  /**
   * The text is sent for all ids. The current item's text is then changed locally and redrawn
   * before the server answers; MediaTextRequest success only shows a notice.
   */
  private void showMultiselectAlbumDialog(final MediaItem item, final int[] ids) {
    new InputDialogFragment.InputDialogBuilder()
        .setTitleRes(R.string.album_multiselect_desc)
        .setText(item.getText())
        .setHintRes(R.string.album_multiselect_desc_hint)
        .setListener(new InputDialogFragment.InputListener() {
          @Override
          public void onInput(String s) {
            RequestSender.sendIdsAndText(ids, s, connectionHelper, connectionHelper.newTimedRequestId());
            currentItem.setText(s);
            showContent(currentItem);
          }
        })
        .show(getFragmentManager(), "");

  }

  /**
   * A PicMsg item hides the status bar and quick info and returns before anything else is bound.
   * Otherwise the overlay follows statusExpanded, and every text, icon and listener on both the
   * front and the info panel is rebound from the item. This lets callers run it again after any
   * local or server change.
   */
  @SuppressLint("SetTextI18n")
  private void showContent(MediaItem item) {
    if (item.isPicMsg()) {
      statusBar.setVisibility(View.GONE);
      quickInfo.setVisibility(View.GONE);
      return;
    }
    if (statusExpanded) {
      piccountContainer.setVisibility(View.GONE);
      quickInfo.setVisibility(View.GONE);
      statusBar.setVisibility(View.GONE);
    } else {
      statusBar.setVisibility(View.VISIBLE);
      quickInfo.setVisibility(View.VISIBLE);
      piccountContainer.setVisibility(View.VISIBLE);
    }
    try {
      // Sent on every bind, including the second bind after a fetch. Any exception is swallowed so
      // binding always goes on.
      QuatschaApp.getConnectionManager().sendRequest(new SetIntRequest(currentItem.getLevel()));
    } catch (Exception ex) {
      // ignored
    }
    // An unloaded item is fetched (or taken from cache). The MediaItemRequest response swaps it
    // into contentList and calls this method again.
    if (!item.loaded) {
      RequestSender.fetchEntityOrCached(item, false, false, connectionHelper, connectionHelper.newTimedRequestId());
    }
    // Counts of zero or less show empty text, so only the icon remains. For example, code 0 gives
    // "" and code 3 gives "3".
    if (item.getCode() > 0) {
      commentCount.setText("" + item.getCode()); // no. of comments
    } else {
      commentCount.setText("");
    }
    if (item.getWidth() > 0) {
      favCount.setText("" + item.getWidth()); // no. of favorites
    } else {
      favCount.setText("");
    }
    if (item.getLikeCount() > 0) {
      likeCount.setText("" + item.getLikeCount()); // no. of likes
    } else {
      likeCount.setText("");
    }
    // The like handler toggles readOnly and the favourite handler toggles selected, so these flags
    // choose the filled or outline icon.
    if (item.isReadOnly()) {
      likeIcon.setImageResource(R.drawable.rating_good_selected);
    } else {
      likeIcon.setImageResource(R.drawable.rating_good);
    }
    if (item.isSelected()) {
      favIcon.setImageResource(R.drawable.rating_important_selected);
    } else {
      favIcon.setImageResource(R.drawable.rating_important);
    }
    UiHelper.setGenderProfileImage(item.getColor(), item.getMediaId(), item.getSex(), profilePic, 1);
    UiHelper.setGenderProfileImage(item.getColor(), item.getMediaId(), item.getSex(), infoProfilePic, 1);
    descText.setText(item.getText());
    nicknameText.setText(item.getDescription());
    // An item is the user's own when its media id equals the session user id. This controls
    // description editing, like colours and the like-area click.
    boolean isOwn = item.getMediaId() == SessionManager.getInstance().getUserId();
    if (isOwn) {
      descEdit.setVisibility(View.VISIBLE);
      descEdit.setOnClickListener(onDescEditClick);
    } else {
      descEdit.setVisibility(View.GONE);
    }
    infoNicknameText.setText(item.getDescription());
    // A view count of 0 is shown as "1", and any other value is shown as it is. For example, 0
    // gives "1" and 12 gives "12".
    viewsText.setText(item.getPriority() == 0 ? "1" : "" + item.getPriority());
    // The timestamp is passed to DateUtils.formatDateTime, which takes epoch milliseconds, and
    // both date and time are shown.
    dateText.setText(DateUtils.formatDateTime(getActivity(), item.getTimestamp(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

    userProfileShort.bindProfile(item.getSex(), item.getPosition(), item.getVisitCount(), item.isFlagged(), true);
    // Unlike the front counter, the info panel shows the like count even when it is zero.
    infoLikeCountText.setText("" + item.getLikeCount());
    if (isOwn) {
      // show like counts of own gallery, and add-click
      infoLikeCountText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_blue));
      infoLikeTitleText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_blue));
      infoLikeContainer.setOnClickListener(onAlbumAddClick);
    } else {
      infoLikeCountText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_grey));
      infoLikeTitleText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
      // Clearing the listener leaves the like area inert for other users' items, even if it was
      // set while showing an own item.
      infoLikeContainer.setOnClickListener(null);
    }

    commentHeader.setData(item.getCode());
    // Row selection in the comment list is enabled only for the user's own items.
    commentAdapter.setSelectionEnabled(isOwn);
  }

  /**
   * Slides the comment panel down and fades the background out. The views are set GONE only in
   * onAnimationEnd, because the animations alone do not change visibility.
   */
  private void hideCommentPanel() {
    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_bottom);
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        commentContainer.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    commentContainer.startAnimation(anim);

    anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout_teaser);
    anim.setFillAfter(false);
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        infoBackground.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    infoBackground.startAnimation(anim);
  }

  /**
   * Same two-step close as hideCommentPanel, but for the info panel. The shared background is also
   * faded and hidden.
   */
  private void hideInfoPanel() {
    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_bottom);
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        infoContainer.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    infoContainer.startAnimation(anim);

    anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout_teaser);
    anim.setFillAfter(false);
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        infoBackground.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    infoBackground.startAnimation(anim);
  }

  /**
   * Fetches the page when no list is held yet, or after a request changed data on the server.
   * Nothing happens without listParam. onResume passes false, so a list passed in as an argument
   * is not fetched again.
   */
  private void refreshData(boolean isAfterRequest) {
    if (contentList == null || isAfterRequest) {
      if (listParam != null) {
        RequestSender.fetchPageOrCached(listParam, 500, connectionHelper, connectionHelper.newTimedRequestId());
      }
    }
  }

  /**
   * pageIndex is 1-based. For example, currentIndex 2 with 5 pages gives "3/5", and a single page
   * hides the counter.
   */
  private void updatePageCounter(int pageIndex) {
    if (pagerAdapter != null) {
      int cnt = pagerAdapter.getCount();
      if (cnt > 1) {
        piccountContainer.setVisibility(View.VISIBLE);
        piccountText.setText("" + (pageIndex) + "/" + cnt);
      } else {
        piccountContainer.setVisibility(View.GONE);
      }
    }
  }

  /**
   * There are three cases. If comments exist but none are loaded, the first 20 are requested and
   * the answer fills the list. If the count is zero, the list is emptied and the load button
   * hidden. If comments are loaded, the load button shows while the count exceeds the number held,
   * for example 35 against 20. The panel then slides up and the background appears.
   */
  private void showComments() {
    // Binds the input view to the current item's level, so a new comment goes to the item on
    // screen.
    enterComment.bind(this, connectionHelper, 3, currentItem.getLevel());
    if ((currentItem.getCode() > 0) && (currentItem.items == null)) {
      RequestSender.sendEntityRequest(currentItem, 0, 20, connectionHelper, connectionHelper.newTimedRequestId());
    } else if (currentItem.getCode() == 0) {
      commentHeader.showLoadButton(false, onLoadMoreClick);
      commentAdapter.setItems(null);
    } else if (currentItem.items != null) {
      commentHeader.showLoadButton(currentItem.getCode() > currentItem.items.size(), onLoadMoreClick);
      commentAdapter.setItems(currentItem.items);
    }
    commentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_bottom));
    commentContainer.setVisibility(View.VISIBLE);

    enterComment.requestFocus();
    infoBackground.setVisibility(View.VISIBLE);
  }

  /**
   * The panel opens at once, and the album area is filled later when the PairEntityRequest answer
   * reaches onResponse.
   */
  private void showInfo() {
    QuatschaApp.getConnectionManager().sendRequest(
        new PairEntityRequest(currentItem.getFlags(), currentItem.getMediaId(), connectionHelper, connectionHelper.newTimedRequestId()));

    infoContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_bottom));
    infoContainer.setVisibility(View.VISIBLE);
    infoBackground.setVisibility(View.VISIBLE);
  }

  private void bindActionButtons(View rootView) {
    (rootView.findViewById(R.id.ugccontent_likeclick)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (contentList == null) return;
        // Reads the item from contentList at currentIndex, so the change lands in the list that is
        // cached below.
        MediaItem item = contentList.getItem(currentIndex);
        // readOnly means liked. Toggling it moves the count by one, for example 4 to 5 on like and
        // back to 4 on unlike, before FlagRequest sends the new state.
        if (item.isReadOnly()) {
          item.setReadOnly(false); // unlike
          item.setLikeCount(item.getLikeCount() - 1);
          QuatschaApp.getConnectionManager().sendRequest(new FlagRequest(item.getLevel(), false, connectionHelper, connectionHelper.newTimedRequestId()));
        } else {
          item.setReadOnly(true); // like
          item.setLikeCount(item.getLikeCount() + 1);
          QuatschaApp.getConnectionManager().sendRequest(new FlagRequest(item.getLevel(), true, connectionHelper, connectionHelper.newTimedRequestId()));
        }
        // Item and page are written to the cache so that a cached reload shows the new state, and
        // showContent then redraws the counters.
        EntityCache.getInstance().putItem(item);
        EntityCache.getInstance().putPage(listParam, contentList);
        showContent(item);
      }
    });

    (rootView.findViewById(R.id.ugccontent_favclick)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (contentList == null) return;
        MediaItem item = contentList.getItem(currentIndex);
        // selected means favourited, and width holds the favourite count. Both are toggled
        // together, and DeviceSettingsRequest sends the new state.
        if (item.isSelected()) {
          item.setSelected(false);
          item.setWidth(item.getWidth() - 1);
          QuatschaApp.getConnectionManager().sendRequest(new DeviceSettingsRequest(item.getLevel(), false, connectionHelper, connectionHelper.newTimedRequestId()));
        } else {
          item.setSelected(true);
          item.setWidth(item.getWidth() + 1);
          QuatschaApp.getConnectionManager().sendRequest(new DeviceSettingsRequest(item.getLevel(), true, connectionHelper, connectionHelper.newTimedRequestId()));

        }
        EntityCache.getInstance().putItem(item);
        EntityCache.getInstance().putPage(listParam, contentList);
        showContent(item);
      }
    });
    (rootView.findViewById(R.id.ugccontent_commentclick)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showComments();
      }
    });
    (rootView.findViewById(R.id.ugccontent_infoclick)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showInfo();
      }
    });
  }

  @Override
  public void onResponse(ResponseEvent responseEvent) {
    // MediaItemRequest is handled first and may return early. After that, any failure shows an
    // error, and the else-if chain handles the other request types only on success.
    super.onResponse(responseEvent);
    if (responseEvent.getRequest() instanceof MediaItemRequest) {
      if (!responseEvent.isFailed()) {
        MediaItem item = (MediaItem) responseEvent.getData();
        // Every entry whose level matches is replaced, so a repeated item is updated in each place
        // it appears.
        for (int i = 0; i < contentList.getItemCount(); i++) {
          if (item.getLevel() == contentList.getItemLevel(i)) {
            contentList.setItem(i, item);
          }
        }
        // With a single item, the adapter is given the list again so the only page shows the
        // loaded data.
        if (contentList.getItemCount() == 1) {// bind single item
          pagerAdapter.setSource(contentList);
        }
        // Rebinding calls showContent again. Because the item is now loaded, no further fetch
        // starts.
        currentItem = contentList.getItem(currentIndex);
        showContent(contentList.getItem(currentIndex));
      } else {
        // A failed fetch of a single hidden item turns it into a PicMsg and rebinds it. The return
        // skips the error message.
        if (contentList.getItemCount() == 1 && contentList.getItem(0).hidden) {
          MediaItem item = contentList.getItem(0);
          item.setType(MultimediaContentType.PicMsg);
          pagerAdapter.setSource(contentList);
          showContent(item);
          refreshOptionsMenu();
          return;
        }
      }
    }
    if (responseEvent.isFailed()) {
      UiHelper.showResponseError(responseEvent);
    }
    // The new list replaces the old one. An empty list closes the activity, and otherwise the
    // pager is given the new list and the counter is refreshed.
    if (responseEvent.getRequest() instanceof PlaceListRequest) {
      if (!responseEvent.isFailed()) {
        contentList = (ItemList) responseEvent.getData();
        if (pagerAdapter != null) {
          if (contentList.getItemCount() == 0) {
            getActivity().finish();
          } else {
            pagerAdapter.setSource(contentList);
            updatePageCounter(currentIndex + 1);
          }
        }
      }
    } else if (responseEvent.getRequest() instanceof ArrayRequest) {
      if (!responseEvent.isFailed()) {
        // Success of this request changed server data, so the page is fetched again.
        refreshData(true);
      }
    } else if (responseEvent.getRequest() instanceof MediaCommentsRequest) {
      if (!responseEvent.isFailed()) {
        ArrayList data = (ArrayList) responseEvent.getData();
        if (commentAdapter != null) {
          // The load button stays while the comment count exceeds the number received, for example
          // 35 against 20.
          commentHeader.showLoadButton(currentItem.getCode() > data.size(), onLoadMoreClick);
          commentAdapter.setItems(data);
          // Stored on the item and cached, so reopening the panel lists the comments without a new
          // request.
          currentItem.items = data;
          EntityCache.getInstance().putItem(currentItem);
          EntityCache.getInstance().putPage(listParam, contentList);
        }
      }
    } else if (responseEvent.getRequest() instanceof BooleanStringRequest) {
      if (!responseEvent.isFailed()) {
        // A successful BooleanStringRequest raises the comment count by one, caches and redraws
        // the item, then reloads the first 20 comments.
        currentItem.setCode(currentItem.getCode() + 1);
        EntityCache.getInstance().putItem(currentItem);
        EntityCache.getInstance().putPage(listParam, contentList);
        showContent(currentItem);
        RequestSender.sendEntityRequest(currentItem, 0, 20, connectionHelper, connectionHelper.newTimedRequestId());
      }

    } else if (responseEvent.getRequest() instanceof StatsUploadRequest) {
      if (!responseEvent.isFailed()) {
        // As with ArrayRequest, success leads to a fresh page fetch.
        refreshData(true);
      }
    } else if ((responseEvent.getRequest() instanceof RemoveItemsRequest) ||
        (responseEvent.getRequest() instanceof ModeRequest)) {
      if (!responseEvent.isFailed()) {
        // Both request types share the refetch. The block menu action sends a ModeRequest, so
        // success reloads the page.
        refreshData(true);
      }
    } else if (responseEvent.getRequest() instanceof PairEntityRequest) {
      if (!responseEvent.isFailed()) {
        // A null answer unbinds the album view and hides it. Otherwise it is bound, with editing
        // rights when the current item is the user's own.
        albumData = (ResponseBody) responseEvent.getData();
        if (albumData != null) {
          albumView.bind(albumData, threadHandler, currentItem.getMediaId() == SessionManager.getInstance().getUserId());
          albumView.setVisibility(View.VISIBLE);
        } else {
          albumView.bind(null, null, false);
          albumView.setVisibility(View.GONE);
        }
      }
    } else if (responseEvent.getRequest() instanceof MediaTextRequest) {
      if (!responseEvent.isFailed()) {
        InAppNotificationView.InAppNotification.showSuccess(R.string.album_multiselect_desc_success);
      }
    } else if (responseEvent.getRequest() instanceof IntPairBoolRequest) {
      if (!responseEvent.isFailed()) {
        // A successful IntPairBoolRequest lowers the comment count by one and reloads the first 20
        // comments. Unlike the increment case, nothing is written to the cache.
        currentItem.setCode(currentItem.getCode() - 1);
        showContent(currentItem);
        RequestSender.sendEntityRequest(currentItem, 0, 20, connectionHelper, connectionHelper.newTimedRequestId());
      }
    } else if (responseEvent.getRequest() instanceof BoolPairRequest) {
      if (!responseEvent.isFailed()) {
        InAppNotificationView.InAppNotification.showSuccess(R.string.comment_reported);
      }
    }

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Each Back press closes one panel, the comment panel first. Only when neither is visible does
    // the press go to the base class.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (commentContainer.getVisibility() == View.VISIBLE) {
        hideCommentPanel();
        return true;
      }
      if (infoContainer.getVisibility() == View.VISIBLE) {
        hideInfoPanel();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Every entry is inflated here, and onPrepareOptionsMenu decides which ones are visible for
    // the current item.
    inflater.inflate(R.menu.ugccontent, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Reads the list, filter and flags from the arguments, finds and wires all views, and builds
    // the pager adapter. It then restores the page index and binds the first item.
    View rootView = inflater.inflate(R.layout.fragment_ugccontentdetail, container, false);
    listParam = (SortFilter) getArguments().getSerializable("a.c.list_param");
    contentList = (ItemList) getArguments().getSerializable("a.c.List");
    boolean openCommments = getArguments().getBoolean("a.c.showcomments", false);
    boolean openLikes = getArguments().getBoolean("a.c.showlikes", false);

    if (contentList != null && listParam == null) {
      listParam = contentList.newsItem;
    }
    statusBar = rootView.findViewById(R.id.ugccontent_statusbar);
    quickInfo = rootView.findViewById(R.id.ugccontent_quickinfo);
    likeCount = (TextView) rootView.findViewById(R.id.ugccontent_likecount);
    favCount = (TextView) rootView.findViewById(R.id.ugccontent_favcount);
    commentCount = (TextView) rootView.findViewById(R.id.ugccontent_commentcount);
    descText = (TextView) rootView.findViewById(R.id.ugccontent_desc);
    descEdit = rootView.findViewById(R.id.ugccontent_descedit);
    nicknameText = (TextView) rootView.findViewById(R.id.ugccontent_nickname);
    likeIcon = (ImageView) rootView.findViewById(R.id.ugccontent_likeicon);
    favIcon = (ImageView) rootView.findViewById(R.id.ugccontent_favicon);
    profilePic = (QuatschaImageView) rootView.findViewById(R.id.ugccontent_profilepic);
    profilePic.setThreadHandler(threadHandler);
    profilePic.setOnClickListener(onProfileClick);
    bindActionButtons(rootView);
    piccountContainer = rootView.findViewById(R.id.ugccontent_piccount_container);
    piccountText = (TextView) rootView.findViewById(R.id.ugccontent_piccount);
    pagerAdapter = new ImagePagerAdapter(getActivity(), threadHandler, UiHelper.getDisplayHeight(getActivity()), UiHelper.getDisplayWidth(getActivity()));
    // Capping is enabled only for another user's list when the non-interactive freemium check
    // fails.
    if (listParam != null && listParam.getOwnerUserId() > 0 && listParam.getOwnerUserId() != SessionManager.getInstance().getUserId()) {
      if (!UiHelper.checkFreemiumFeature(16, getContext(), getFragmentManager(), false)) {
        pagerAdapter.enableCapping();
      }
    }
    pagerAdapter.setClickListener(onPagerTeaserClick);
    pagerAdapter.setFitType(4);

    viewPager = (ViewPager) rootView.findViewById(R.id.ugccontent_viewpager);
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOnPageChangeListener(pageChangeListener);

    infoContainer = rootView.findViewById(R.id.ugccontent_info);
    dateText = (TextView) infoContainer.findViewById(R.id.ugccontent_date);
    viewsText = (TextView) infoContainer.findViewById(R.id.ugccontent_views);
    infoNicknameText = (TextView) infoContainer.findViewById(R.id.ugccontent_info_nickname);
    infoProfilePic = (QuatschaImageView) infoContainer.findViewById(R.id.ugccontent_info_profilepic);
    infoProfilePic.setThreadHandler(threadHandler);
    userProfileShort = (UserProfileShortView) infoContainer.findViewById(R.id.ugccontent_info_userprofile);
    infoContainer.setOnClickListener(onInfoBodyClick);
    infoLikeCountText = (TextView) infoContainer.findViewById(R.id.ugccontent_info_likecount);
    infoLikeTitleText = (TextView) infoContainer.findViewById(R.id.ugccontent_info_liketitle);

    infoLikeContainer = infoContainer.findViewById(R.id.ugccontent_info_likecontainer);
    albumView = (UGCAlbumView) infoContainer.findViewById(R.id.ugccontent_info_album);
    albumView.setup(getActivity(), threadHandler, UiHelper.getDisplayWidth(getActivity()), true);
    albumView.setOnClickListener(onAlbumClick);
    (infoContainer.findViewById(R.id.ugccontent_info_profile)).setOnClickListener(onProfileClick);

    infoBackground = rootView.findViewById(R.id.ugccontent_infobackground);
    infoBackground.setOnClickListener(onBackgroundClick);

    commentContainer = rootView.findViewById(R.id.ugccontent_commentcontainer);
    ListView commentList = (ListView) commentContainer.findViewById(R.id.ugccontent_commentlist);
    commentList.setHeaderDividersEnabled(false);
    commentList.setDivider(getResources().getDrawable(R.drawable.options_divider));
    commentHeader = new CommentListHeaderView(getActivity());
    commentHeader.setOnClickListener(onInfoClick);
    commentList.addHeaderView(commentHeader);
    commentAdapter = new PersonListAdapter(getActivity());
    commentAdapter.setClickListener(onCommentLikeTagClick);
    commentAdapter.setSecondClickListener(onCommentReportTagClick);
    commentList.setAdapter(commentAdapter);
    commentList.setOnItemClickListener(onCommentItemClick);

    enterComment = (EnterMessageView) commentContainer.findViewById(R.id.ugccontent_entercomment);

    // A saved index takes precedence over the argument index. A result of -1 keeps the field's
    // existing value, which starts at 0.
    int currentIndex = -1;
    if (savedInstanceState != null) {
      currentIndex = savedInstanceState.getInt(STATE_INDEX, -1);
    } else {
      currentIndex = getArguments().getInt("a.c.lindex", -1);
    }
    if (currentIndex != -1) {
      this.currentIndex = currentIndex;
    }
    // The adapter is given its source before setCurrentItem, so the requested page exists when it
    // is selected.
    if (contentList != null) {
      pagerAdapter.setSource(contentList);
      // set pager after adapter has initiated
      viewPager.setCurrentItem(this.currentIndex);
    }
    // For index 0, setCurrentItem does not change the page, so no onPageSelected arrives and the
    // first bind is done here. Other indices are bound through the page-change listener.
    if (this.currentIndex == 0 && contentList != null) {
      currentItem = contentList.getItem(this.currentIndex);
      showContent(currentItem); // update content
      refreshOptionsMenu();
      updatePageCounter(this.currentIndex + 1);
    }
    if (openCommments) {
      showComments();
      if (getArguments().getBoolean("a.c.openkb", false)) {
        enterComment.focusInput();
        // The flag is cleared in the arguments, so a recreated view does not open the keyboard
        // again.
        getArguments().putBoolean("a.c.openkb", false);// only once!
      }
    }
    if (openLikes) {
      // Opens the user search for currentItem's level when the likes flag was passed.
      UiHelper.openUserSearch(getActivity(), 11, currentItem.getLevel());
    }


    return rootView;
  }

  @Override
  public void onDestroy() {
    // Releases the input view and clears both adapters' data when the fragment is destroyed.
    super.onDestroy();
    if (enterComment != null) {
      enterComment.release();
    }
    if (pagerAdapter != null) {
      pagerAdapter.setSource(null);
    }
    if (commentAdapter != null) {
      commentAdapter.setItems(null);
    }

  }

  private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    // Sets the 1-based counter, binds the newly selected item and refreshes the menu, whose
    // entries depend on that item.
    @Override
    public void onPageSelected(int i) {
      if (contentList != null) {
        currentIndex = i;
        updatePageCounter(currentIndex + 1);
        currentItem = contentList.getItem(currentIndex);
        showContent(currentItem); // update content
        refreshOptionsMenu();
        // Drops views still held for disappearing animations of the page that was left.
        viewPager.clearDisappearingChildren();
      }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
  };

  /**
   * Delivered on the main thread by EventBus while the fragment is registered between onStart and
   * onStop. When the changed profile owns the current item, its photo id becomes the item colour
   * and the item is redrawn.
   */
  public void onEventMainThread(ProfileChangedEvent event) {

    Profile profile = SessionManager.getInstance().getUser();
    if (profile != null && currentItem != null) {
      if (profile.getUserId() == currentItem.getMediaId()) {
        currentItem.setColor(profile.getPhotoId());
        showContent(currentItem);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // With no list or no item, the selection is consumed without doing anything. ids holds the
    // single level that the batch-style requests expect.
    if (contentList == null) return true;
    final MediaItem current = contentList.getItem(currentIndex);
    if (current == null) return true;
    final int[] ids = new int[]{current.getLevel()};
    if (item.getItemId() == R.id.menu_ugccontent_asprofilepic) {
      // The checks run in order. On a special server, total 0 gives one error and any other value
      // but 1 gives another; a pageIndex of 1 gives a third. Only when all pass is the profile
      // picture command sent.
      if (SessionManager.getInstance().isSpecialServer() && current.total == 0) {
        InAppNotificationView.InAppNotification.showError(R.string.manageimage_sexprofilepic_unseterror);
      } else if (SessionManager.getInstance().isSpecialServer() && current.total != 1) {
        InAppNotificationView.InAppNotification.showError(R.string.manageimage_sexprofilepic_error);
      } else if (current.pageIndex == 1) {
        InAppNotificationView.InAppNotification.showError(R.string.manageimage_setasprofilepic_error);
      } else {
        ActionCommands.setProfilePic(current.getLevel());
      }
      return true;
    }
    if (item.getItemId() == R.id.menu_ugccontent_delete) {
      new ConfirmDialogFragment.ConfirmDialogBuilder()
          .setTitleRes(R.string.album_multiselect_delete)
          .setMessageRes(R.string.album_multiselect_delete_message)
          .setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              // The delete request is sent only from the confirm dialog's positive button.
              RequestSender.sendIds(ids, connectionHelper, connectionHelper.newTimedRequestId());
            }
          })
          .show(getFragmentManager(), "");
      return true;
    }
    if (item.getItemId() == R.id.menu_ugccontent_desc) {
      // There is no return here, but none of the later checks match this id, so it ends at the
      // super call.
      showMultiselectAlbumDialog(current, ids);
    }
    if (item.getItemId() == R.id.menu_ugccontent_movetoalbum) {
      // The item currently used as the profile photo cannot be moved, and an error is shown
      // instead.
      if (current.getLevel() == SessionManager.getInstance().getUser().getPhotoId()) {
        InAppNotificationView.InAppNotification.showError(R.string.manageimage_moveprofilepic);

      } else {
        AlbumChooserDialog dialog = new AlbumChooserDialog();
        dialog.setListener(new AlbumChooserDialog.AlbumSelectListener() {
          @Override
          public void onAlbumSelected(ResponseBody selected) {
            // An item with total 2 may not go into an unavailable album. Any other choice sends
            // the ids with the album's code.
            if (current.total == 2 && selected.isUnavailable()) {
              InAppNotificationView.InAppNotification.showError(R.string.album_multiselect_movesexprofilepic_error);
            } else {
              RequestSender.sendIdsWithValue(ids, selected.code, connectionHelper, connectionHelper.newTimedRequestId());
            }
          }
        });
        dialog.show(getFragmentManager(), "albumchooser");
      }
      return true;
    }
    if ((item.getItemId() == R.id.menu_ugccontent_reportpic) ||
        (item.getItemId() == R.id.menu_ugccontent_reportvid)) {
      // The title joins the report text, the item level and its description. The message chooses
      // the video text when the item is not extended.
      String report = getResources().getString(R.string.cmd_report_popup) +
          " LiveContent " + current.getLevel() + " - " + current.getDescription();
      String message = getResources().getString(!current.isExtended() ? R.string.manageimage_notifyvideo : R.string.manageimage_notifypic);
      ChatDialogs.showReportDialog(new ReportParams()
          .setCancelable(false)
          .setDismissible(current.isApproved())
          .setTitle(report)
          .setMessage(message)
          .setPriority(current.getMediaId())
          .setFlags(current.getLevel()), getActivity());
      return true;
    }
    if ((item.getItemId() == R.id.menu_block_img) ||
        (item.getItemId() == R.id.menu_block_vid)) {
      int userId = current.getLevel();
      // There is no return after sending, so the selection also goes through the remaining checks
      // and ends at the super call.
      QuatschaApp.getConnectionManager().sendRequest(new ModeRequest(userId, true, connectionHelper, connectionHelper.newTimedRequestId()));
    }
    if (item.getItemId() == R.id.menu_ugccontent_rotate) {
      RequestSender.sendIdsOfType(ids, connectionHelper, connectionHelper.newTimedRequestId());
      return true;
    }
    if (item.getItemId() == R.id.menu_ugccontent_hide) {
      ActionCommands.hideLive(current.getLevel());
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The index check guards against a list shorter than currentIndex. Without a list, the menu
    // keeps its inflated defaults.
    if (contentList != null && contentList.getItemCount() > currentIndex) {
      MediaItem current = contentList.getItem(currentIndex);
      // Admins and VIP users get the hide entry for new or pending items. It is only ever switched
      // on here.
      if ((SessionManager.getInstance().getUser() != null) &&
          (SessionManager.getInstance().getUser().isAdmin() || SessionManager.getInstance().getUser().isVip()) &&
          (current.isNew() || current.isPending())) {
        menu.findItem(R.id.menu_ugccontent_hide).setVisible(true);
      }
      // Own items get the management entries, and set-as-profile-picture appears only for approved
      // extended items. Other users' items get report and block entries chosen by type, and a
      // PicMsg item gets neither.
      if (current.getMediaId() == SessionManager.getInstance().getUserId()) {
        if (current.isExtended() && current.isApproved()) {
          menu.findItem(R.id.menu_ugccontent_asprofilepic).setVisible(true);
        } else {
          menu.findItem(R.id.menu_ugccontent_asprofilepic).setVisible(false);
        }
        menu.findItem(R.id.menu_ugccontent_delete).setVisible(true);
        menu.findItem(R.id.menu_ugccontent_rotate).setVisible(true);
        menu.findItem(R.id.menu_ugccontent_movetoalbum).setVisible(true);
        menu.findItem(R.id.menu_ugccontent_desc).setVisible(true);
      } else {
        menu.findItem(R.id.menu_ugccontent_asprofilepic).setVisible(false);
        menu.findItem(R.id.menu_ugccontent_delete).setVisible(false);
        menu.findItem(R.id.menu_ugccontent_rotate).setVisible(false);
        menu.findItem(R.id.menu_ugccontent_movetoalbum).setVisible(false);
        menu.findItem(R.id.menu_ugccontent_desc).setVisible(false);

        if (current.isPicMsg()) {
          menu.findItem(R.id.menu_ugccontent_reportpic).setVisible(false); // no report option on picmsg
          menu.findItem(R.id.menu_ugccontent_reportvid).setVisible(false);
          menu.findItem(R.id.menu_block_img).setVisible(false);
          menu.findItem(R.id.menu_block_vid).setVisible(false);
        } else if (current.isExtended()) { // picture
          menu.findItem(R.id.menu_ugccontent_reportpic).setVisible(true);
          menu.findItem(R.id.menu_ugccontent_reportvid).setVisible(false);
          menu.findItem(R.id.menu_block_img).setVisible(true);
          menu.findItem(R.id.menu_block_vid).setVisible(false);
        } else { // video
          menu.findItem(R.id.menu_ugccontent_reportpic).setVisible(false);
          menu.findItem(R.id.menu_ugccontent_reportvid).setVisible(true);
          menu.findItem(R.id.menu_block_img).setVisible(false);
          menu.findItem(R.id.menu_block_vid).setVisible(true);

        }

      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Passing false fetches only when no list is held yet.
    refreshData(false);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (outState != null) {
      // The index is stored so that onCreateView and onViewStateRestored can return to the same
      // page.
      outState.putInt(STATE_INDEX, currentIndex);
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStart() {
    super.onStart();
    if (enterComment != null) {
      enterComment.registerEventBus();
    }
    // onStop removes the adapter, so it is set again here, given the list and moved back to the
    // saved page.
    if ((viewPager != null) && (viewPager.getAdapter() == null)) {

      viewPager.setAdapter(pagerAdapter);
      if (contentList != null && pagerAdapter != null) {
        pagerAdapter.setSource(contentList);
      }
      viewPager.setCurrentItem(currentIndex);

    }
    // Must stay paired with the unregister in onStop so that ProfileChangedEvent is received only
    // while the fragment is started.
    de.greenrobot.event.EventBus.getDefault().register(this);

  }

  @Override
  public void onStop() {
    super.onStop();
    if (enterComment != null) {
      enterComment.unregisterEventBus();
    }
    if (viewPager != null) {
      // Detaching the adapter and clearing its source releases the pages while stopped, and
      // onStart rebuilds them.
      viewPager.setAdapter(null);
      viewPager.clearDisappearingChildren();
    }
    if (pagerAdapter != null) {
      pagerAdapter.setSource(null);
    }
    if (albumView != null) {
      albumView.bind(null, null, false);
    }
    de.greenrobot.event.EventBus.getDefault().unregister(this);
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    // A saved index of -1 or a missing bundle leaves currentIndex unchanged.
    if (savedInstanceState != null) {
      int currentIndex = savedInstanceState.getInt(STATE_INDEX, -1);
      if (currentIndex != -1) {
        this.currentIndex = currentIndex;
      }
    }
    super.onViewStateRestored(savedInstanceState);
  }
}
