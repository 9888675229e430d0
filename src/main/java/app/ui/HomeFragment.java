/*
 * Builds the home screen: a header with the user's picture, greeting, status switch, hint bulb and
 * premium crown above a scrolling list of content blocks, plus update, info and rating panels that
 * all reuse one view. reloadBlocks sends a request, and onResponse takes the reply as a list of
 * HomeBlock, removes the earlier blocks and turns each block type into a HomeBlockView through one
 * of the create methods, most of which end with an action button that navigates by block type.
 * Loading follows the lifecycle and EventBus: onCreate registers, onStart or a successful
 * SessionEvent loads once per start (tracked by needsInitialLoad, reset in onStop), and a changed
 * status mask or avatar reloads. A scroll listener pins the sticky header and moves the switch
 * with the content, and adjustScroll animates the list through FlingScroller to bring a given
 * block into view.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.gms.appinvite.AppInviteInvitation;

import de.greenrobot.event.EventBus;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.SearchActivity;
import at.meldalin.quatscha.entities.ChatRoom;
import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.views.ActivityEventTeaserView;
import at.meldalin.quatscha.views.BulbView;
import at.meldalin.quatscha.views.ChatRoomTeaserView;
import at.meldalin.quatscha.views.ChatRoomTeaserWrappedView;
import at.meldalin.quatscha.views.HomeBlockView;
import at.meldalin.quatscha.views.HorizontalListView;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.MessageThreadRow;
import at.meldalin.quatscha.views.NewsPhotosView;
import at.meldalin.quatscha.views.ObservableScrollView;
import at.meldalin.quatscha.views.PeopleListItem;
import at.meldalin.quatscha.views.PeopleListTeaser;
import at.meldalin.quatscha.views.QuatschaImageView;
import at.meldalin.quatscha.views.RoundedImageView;
import at.meldalin.quatscha.views.StatusArrowView;
import at.meldalin.quatscha.views.SwipeStatusView;
import at.meldalin.quatscha.views.Switch3SView;
import at.meldalin.quatscha.views.SwitchNDView;

import app.adapters.UserListLargeAdapter;
import app.billing.ActionCommands;
import app.billing.AppConfig;
import app.billing.EntityCache;
import app.billing.Logger;
import app.billing.ServerActions;
import app.billing.SessionManager;
import androidx.core.content.ContextCompat;
import app.dialogs.UserModeDescriptionDialog;
import app.events.AvatarUpdateEvent;
import app.events.BillingEvent;
import app.events.ProfileChangedEvent;
import app.events.SessionEvent;
import app.base.BaseFragment;
import app.home.HomeBlock;
import app.model.ActivityEvent;
import app.model.ParsedResponse;
import app.model.BillingHelper;
import app.request.ItemListRequest;
import app.request.SparseArrayRequest;
import androidx.appcompat.view.ContextThemeWrapper;
import app.util.BitmapLoader;
import app.util.MediaCapture;
import app.util.OnScrollChangedListener;
import app.util.ThumbnailLoader;
import app.util.UiHelper;
import network.ResponseEvent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * threadHandler, connectionHelper and dismissDialog are used here but not declared, so they come
 * from BaseFragment, whose onResponse is also called first in the override below.
 */
public class HomeFragment extends BaseFragment
{

	private View updateInfoView;

	private SwipeStatusView switchView;

	private BulbView bulbView;

	private TextView whatText, premiumHint, statusText, greetingText;

	private ImageView editProfileButton;

	private LinearLayout teaserList;

	private View crownView;

	/**
	 * Height of the sticky header image in pixels, measured lazily on the first scroll event that
	 * sees a positive height; 0 means not yet measured, and the pinning check then lets the header
	 * scroll freely.
	 */
	private int stickyHeight = 0;

	private ObservableScrollView scrollView;

	private RoundedImageView profileImage;

	/**
	 * Vertical offset in pixels for the switch container, computed after layout in a posted
	 * runnable; the scroll listener scrolls that container to -headerOffset + y so it moves with
	 * the content.
	 */
	private int headerOffset = 0;

	/**
	 * Holds the user's status mask as it was when blocks were last built; onStart reloads when the
	 * current mask differs, so a mode change made elsewhere refreshes the list.
	 */
	private int lastUserId = 0;

	private StatusArrowView statusArrow;

	/**
	 * Last vertical scroll position reported by the scroll listener; adjustScroll compares its
	 * target to this so the list is only animated downward.
	 */
	private int scrollY;

	/**
	 * Height available below the status bar and action bar, measured once after layout; stays 0 if
	 * that measurement throws.
	 */
	private int visibleHeight;

	/**
	 * True at creation and again after every onStop; whichever of onStart or a successful
	 * SessionEvent reloads first clears it, so each start triggers at most one initial load from
	 * those two paths.
	 */
	private boolean needsInitialLoad = true;

	/**
	 * Set by an avatar update; the next type 12 people block built consumes it by expanding itself
	 * and clearing the flag.
	 */
	private boolean pendingScroll;

	/**
	 * Created lazily in refreshHeader to show a pending upload's thumbnail, and cleared with its
	 * cache in onDestroy.
	 */
	private ThumbnailLoader imageLoader;

	/**
	 * Drives scrollView programmatically: fling starts an OverScroller animation and run reposts
	 * itself on the view each frame until the scroller finishes or the view has been nulled by
	 * onDestroy.
	 */
	private class FlingScroller implements Runnable
	{
		private  OverScroller scroller;
		private int currentY;

		public FlingScroller()
		{
			LinearInterpolator interpolator = new LinearInterpolator();
			// A linear interpolator keeps the speed of the animation even instead of easing in and
			// out.
			scroller = new OverScroller(getActivity(), interpolator);
		}

		public boolean fling(int yMax, int velocity)
		{
			if(scrollView == null)
			{
				return true;
			}
			// Minimum and maximum Y are both yMax, so the motion is bounded to end at that offset
			// whatever the start; velocity is scaled as 3500 * velocity * 1.5, so the only call
			// here with velocity 1 gives (int)5250.0 = 5250 pixels per second, with 25 pixels of
			// overscroll allowed.
			scroller.fling(0, scrollView.getScrollY(), 0, (int)(3500 * velocity * 1.5), 0, 0, yMax, yMax, 25, 25);
			// Posting starts the first frame on the UI thread; each later frame is posted from
			// run.
			scrollView.post(this);
			return true;
		}

		@Override
		public void run()
		{
			// computeScrollOffset advances the animation and returns false once it has finished,
			// which ends the repost loop.
			if (scroller.computeScrollOffset())
			{
				currentY = scroller.getCurrY();
				if(null!=scrollView)
				{
					scrollView.scrollTo(0, currentY);
					scrollView.post(this);
				}
			}
		}
	}

	/**
	 * Every item must be an ActivityEvent, since each one is cast before being bound into its own
	 * teaser row.
	 */
	private HomeBlockView createTeaserBlock(HomeBlock block)
	{
		HomeBlockView homeBlockView = new HomeBlockView(getActivity(), this, block.maxCount, block.title, block.color, 0, block.type);
		for(Object obj : block.items)
		{
			ActivityEventTeaserView teaserView = new ActivityEventTeaserView(getContext());
			teaserView.bindEvent((ActivityEvent)obj, true);
			homeBlockView.addElement(teaserView, true);
		}
		final Button actionButton = createActionButton(block);
		homeBlockView.addElement(actionButton, true);

		return homeBlockView;
	}

	private HomeBlockView createListBlock(HomeBlock block)
	{
		HomeBlockView homeBlockView = new HomeBlockView(getActivity(), this, block.maxCount, block.title, block.color, 0, block.type);
		ArrayList<MediaItem> items = new ArrayList<>();
		// The double cast only reinterprets the generic type; each element must really be a
		// MediaItem or the loop throws ClassCastException.
		for(MediaItem item : (ArrayList<MediaItem>)(ArrayList)block.items)
		{
			items.add(item);
		}
		NewsPhotosView listView = new NewsPhotosView(getActivity());
		// The width passed is the display width minus four half-margins; for example a 1080 pixel
		// display with an 8 pixel half-margin gives 1080 - 32 = 1048.
		listView.bind(getActivity(), threadHandler, UiHelper.getDisplayWidth(getActivity()) - (getActivity().getResources().getDimensionPixelSize(R.dimen.element_margin_half) * 4), null, items, block.categoryId, null);
		homeBlockView.addElement(listView, true);

		Button actionButton = createActionButton(block);
		homeBlockView.addElement(actionButton, true);

		return homeBlockView;
	}

	/**
	 * Splits the items into at most two runs keyed on user id and group id, each shown as its own
	 * photo row headed by that run's user; an item joins the first run if it matches the first
	 * run's last item, otherwise the second run under the same rule, and items matching neither
	 * are dropped.
	 */
	private HomeBlockView createSplitListBlock(HomeBlock block)
	{
		HomeBlockView homeBlockView = new HomeBlockView(getActivity(), this, block.maxCount, block.title, block.color, 0, block.type);
		ArrayList<MediaItem> items = new ArrayList<>();
		ArrayList<MediaItem> items2 = new ArrayList<>();
		MediaItem last = null;
		MediaItem last2 = null;
		for(MediaItem item : (ArrayList<MediaItem>)(ArrayList)block.items)
		{
			// The first item always starts the first run. Trace with keys A, A, B, A, C: A and A
			// go to run one, B starts run two, the later A still matches run one's last item and
			// joins it, and C matches neither and is skipped, giving [A, A, A] and [B].
			if(items.size() == 0 || (last != null && (item.getUserId() == last.getUserId() && item.getGroupId() == last.getGroupId())))
			{
				items.add(item);
				last = item;
				continue;
			}
			if(items2.size() == 0 || (last2 != null && (item.getUserId() == last2.getUserId() && item.getGroupId() == last2.getGroupId())))
			{
				items2.add(item);
				last2 = item;
				continue;
			}
		}

		// The header Profile is filled from the run's last item, so the row shows that item's user
		// id, name and photo.
		if(last != null)
		{
			Profile profileNews = new Profile();
			profileNews.setUserId(last.getUserId());
			profileNews.setNickname(last.getUserName());
			profileNews.setPhotoId(last.getUserImage());
			NewsPhotosView listView = new NewsPhotosView(getActivity());
			listView.bind(getActivity(), threadHandler, UiHelper.getDisplayWidth(getActivity()) - (getActivity().getResources().getDimensionPixelSize(R.dimen.element_margin_half) * 4), profileNews, items, 0, null);
			homeBlockView.addElement(listView, true);
		}
		if(last2 != null)
		{
			Profile profileListings = new Profile();
			profileListings.setUserId(last2.getUserId());
			profileListings.setNickname(last2.getUserName());
			profileListings.setPhotoId(last2.getUserImage());
			NewsPhotosView listView = new NewsPhotosView(getActivity());
			listView.bind(getActivity(), threadHandler, UiHelper.getDisplayWidth(getActivity()) - (getActivity().getResources().getDimensionPixelSize(R.dimen.element_margin_half) * 4), profileListings, items2, 0, null);
			homeBlockView.addElement(listView, true);
		}

		Button actionButton = createActionButton(block);
		homeBlockView.addElement(actionButton, true);

		return homeBlockView;
	}

	/**
	 * Every item must be a ChatUser; each becomes a message row whose click reads the ChatUser
	 * back from the row's tag, so binding must leave it there.
	 */
	private HomeBlockView createTagBlock(HomeBlock block)
	{
		HomeBlockView homeBlockView = new HomeBlockView(getActivity(), this, block.maxCount, block.title, block.color, 0, block.type);
		for(Object obj : block.items)
		{
			MessageThreadRow messageRow = new MessageThreadRow(getActivity(), threadHandler);
			messageRow.bind((ChatUser)obj);
			messageRow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					ChatUser chatSession = (ChatUser)view.getTag();
					// The isMale flag picks the target: true opens a group by the user's role,
					// false opens a private message with that role.
					if(chatSession.isMale())
					{
						UiHelper.openGroup(getActivity(), chatSession.getRole());
					}
					else
					{
						UiHelper.openPrivateMessage(getActivity(), chatSession.getRole(), false, false, null);
					}
				}
			});
			homeBlockView.addElement(messageRow, false);
		}
		final Button actionButton = createActionButton(block);
		homeBlockView.addElement(actionButton, true);

		return homeBlockView;
	}

	/**
	 * Builds the button placed at the end of a block; its click maps the block type to a
	 * HomeActivity screen through the "a.c.homepos" extra. Types 3 and 7, and any type not listed
	 * in the switch, give a button that does nothing on click.
	 */
	private Button createActionButton(HomeBlock block)
	{
		final int type = block.type;
		final Button actionButton = new AppCompatButton(new ContextThemeWrapper(getContext(), R.style.WhiteButton));

		actionButton.setText(block.buttonText);
		actionButton.setAllCaps(false);

		// subtracting 0x1000000 makes a 24-bit RGB value fully opaque
		actionButton.setTextColor(block.color - 16777216);

		final int categoryId = block.categoryId;
		actionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent;
				// Type 14 is the only case that does not start HomeActivity.
				switch(type)
				{
					case 0:
						intent = new Intent(getActivity(), HomeActivity.class);
						intent.putExtra("a.c.homepos", 12);
						getActivity().startActivity(intent);
						break;
					case 1:
						intent = new Intent(getActivity(), HomeActivity.class);
						intent.putExtra("a.c.homepos", 5);
						getActivity().startActivity(intent);

						break;
					case 2:
						intent = new Intent(getActivity(), HomeActivity.class);
						intent.putExtra("a.c.homepos", 2);
						getActivity().startActivity(intent);
						break;
					case 4:
						intent = new Intent(getActivity(), HomeActivity.class);
						intent.putExtra("a.c.homepos", 13);
						getActivity().startActivity(intent);
						break;
					case 5:
						intent = new Intent(getActivity(), HomeActivity.class);
						intent.putExtra("a.c.homepos", 14);
						getActivity().startActivity(intent);
						break;
					case 6:
						intent = new Intent(getActivity(), HomeActivity.class);
						intent.putExtra("a.c.homepos", 3);
						getActivity().startActivity(intent);
						break;
					// Types 8 and 9 open the same screen with fixed category ids, while type 10
					// passes the block's own categoryId.
					case 8:
						intent = new Intent(getActivity(), HomeActivity.class);
						intent.putExtra("a.c.homepos", 4);
						intent.putExtra("a.c.categoryid", -1009);
						getActivity().startActivity(intent);
						break;
					case 9:
						intent = new Intent(getActivity(), HomeActivity.class);
						intent.putExtra("a.c.homepos", 4);
						intent.putExtra("a.c.categoryid", -1012);
						getActivity().startActivity(intent);
						break;
					case 10:
						intent = new Intent(getActivity(), HomeActivity.class);
						intent.putExtra("a.c.homepos", 4);
						intent.putExtra("a.c.categoryid", categoryId);
						getActivity().startActivity(intent);
						break;
					// Screen 10 is the default; 11 is chosen when a user exists and either the
					// server mode is not 1 or the status mask equals 393216. For example, no user
					// gives 10, mode 3 with a user gives 11, and mode 1 with another mask gives
					// 10.
					case 11:
						Profile own = SessionManager.getInstance().getUser();
						int targetScreen = 10;
						if(own != null && (SessionManager.getInstance().getServerMode() != 1 || own.getStatusMask() == 393216))
						{
							targetScreen = 11;
						}
						intent = new Intent(getActivity(), HomeActivity.class);
						intent.putExtra("a.c.homepos", targetScreen);
						getActivity().startActivity(intent);

						break;
					case 12:
						intent = new Intent(getActivity(), HomeActivity.class);
						intent.putExtra("a.c.homepos", 17);
						getActivity().startActivity(intent);
						break;
					case 13:
						intent = new Intent(getActivity(), HomeActivity.class);
						intent.putExtra("a.c.homepos", 18);
						getActivity().startActivity(intent);
						break;
					case 14:
						UiHelper.openHomeEvent(getContext(), 0);
						break;
				}
			}
		});

		return actionButton;
	}

	/**
	 * Every item must be a ChatRoom. The action button is added only while the block holds fewer
	 * items than its maxCount, so a block with 4 rooms and a maxCount of 4 has no button.
	 */
	private HomeBlockView createStatusBlock(HomeBlock block)
	{
		HomeBlockView homeBlockView = new HomeBlockView(getActivity(), this, block.maxCount, block.title, block.color, 0, block.type);
		for(Object object : block.items)
		{
			ChatRoomTeaserView teaserView = new ChatRoomTeaserView(getActivity(), R.color.black);
			teaserView.setRoom((ChatRoom)object, threadHandler);
			homeBlockView.addElement(teaserView, true);
		}
		if(block.items.size() < block.maxCount)
		{
			final Button actionButton = createActionButton(block);
			homeBlockView.addElement(actionButton, true);
		}

		return homeBlockView;
	}

	/**
	 * Every item must be a ChatRoom; each is wrapped in its own view tinted with the block colour.
	 */
	private HomeBlockView createPhotoBlock(HomeBlock block)
	{
		HomeBlockView homeBlockView = new HomeBlockView(getActivity(), this, block.maxCount, block.title, block.color, 0, block.type);
		for(Object object : block.items)
		{
			ChatRoomTeaserWrappedView teaserView = new ChatRoomTeaserWrappedView(getActivity());
			teaserView.bind(getActivity(), (ChatRoom)object, block.color);
			homeBlockView.addElement(teaserView, true);
		}

		final Button actionButton = createActionButton(block);
		homeBlockView.addElement(actionButton, true);

		return homeBlockView;
	}

	/**
	 * Uses no block items; it reveals the edit-profile teaser built into HomeBlockView, passes the
	 * edit overlay drawable, closes any dialog shown under the tag "camdia", and then wires the
	 * placeholder image to the profile picture picker.
	 */
	private HomeBlockView createEditProfileBlock(HomeBlock block)
	{
		HomeBlockView homeBlockView = new HomeBlockView(getActivity(), this, block.maxCount, block.title, block.color, R.drawable.content_edit_overlay, block.type);

		LinearLayout teaser = (LinearLayout)homeBlockView.findViewById(R.id.homeblock_teaser_editprofile);
		teaser.setVisibility(View.VISIBLE);
		dismissDialog("camdia");

		QuatschaImageView profileImage = (QuatschaImageView)teaser.findViewById(R.id.homeblick_noimage);
		UiHelper.setupProfilePicPicker(this, profileImage);

		return homeBlockView;
	}

	/**
	 * Lays out a single row holding at most one cell per column, so items past the column count
	 * are not shown. Profile items become people cells that open the profile with the whole list;
	 * any other item must be a ParsedResponse and becomes a teaser that navigates by its kind.
	 */
	private HomeBlockView createPeopleBlock(HomeBlock block)
	{
		int columns = getActivity().getResources().getInteger(R.integer.peoplelist_columncount);
		int marginSize = (int)getActivity().getResources().getDimension(R.dimen.peoplelistitem_spacing);
		int horzMarginSize = (int)getActivity().getResources().getDimension(R.dimen.peoplelistitem_margin);
		// Type 12 blocks take their column count from a separate resource, the same one
		// reloadBlocks sends with the request.
		if(block.type == 12)
		{
			columns = getActivity().getResources().getInteger(R.integer.peoplepokelist_columncount);
		}
		// Cell content width removes the gaps between columns, the outer margins and a margin pair
		// per column. With a 1080 display, 3 columns, 8 pixel spacing and 16 pixel margin: width =
		// (1080 - 16 - 32 - 96) / 3 = 312 and titleMaxWidth = (1080 - 16 - 32) / 3 = 344.
		int width = (UiHelper.getDisplayWidth(getActivity()) - ((columns - 1) * marginSize) - 2 * horzMarginSize - 2 * horzMarginSize * columns) / columns;
		int titleMaxWidth = (UiHelper.getDisplayWidth(getActivity()) - ((columns - 1) * marginSize) - 2 * horzMarginSize) / columns;

		final HomeBlockView homeBlockView = new HomeBlockView(getActivity(), this, block.maxCount, block.title, block.color, 0, block.type);
		int cellIndx = 0;
		int columnIndx;
		LinearLayout currentParent = new LinearLayout(getActivity());;
		currentParent.setOrientation(LinearLayout.HORIZONTAL);
		currentParent.setBackgroundResource(R.color.background);
		for(columnIndx = 0; columnIndx < columns; columnIndx++)
		{
			// The cell index equals the column index, so only items 0 to columns - 1 are
			// considered.
			cellIndx = 0 + columnIndx;
			// Stops at the first column with no item, so a block with fewer items than columns
			// leaves the rest of the row empty.
			if(cellIndx < block.items.size())
			{
				if(block.items.get(cellIndx) instanceof Profile)
				{
					// The list item style defaults to 6 and becomes 8 for type 5 and 15 for type
					// 12 blocks.
					int userListType = 6;
					switch(block.type)
					{
						case 5:
							userListType = 8;
							break;

						case 12:
							userListType = 15;
							break;
					}

					final PeopleListItem userListItem = new PeopleListItem(getActivity(), threadHandler, width, userListType);

					userListItem.bind((Profile)block.items.get(cellIndx), false);
					userListItem.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Type 5 and type 12 cells first pass checkFreemiumFeature with 8 and
							// 13 respectively; when that returns false the profile is not opened.
							if((block.type == 5)
									&& !UiHelper.checkFreemiumFeature(8, getActivity(), getFragmentManager()))
							{
								return;
							}
							if(block.type == 12)
							{
								if(!UiHelper.checkFreemiumFeature(13, getActivity(), getFragmentManager()))
								{
									return;
								}
							}
							// The full block item list is handed over along with the clicked
							// user's id, so it may hold ParsedResponse teasers as well as Profile
							// items.
							UiHelper.openProfileWithList(getActivity(), userListItem.getUser().getUserId(), block.items);
						}
					});

					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(titleMaxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
					// The first column gets the outer margin on its left, the last column gets it
					// on its right, and the others get the spacing on their right; for 3 columns
					// that is (16,0,8,0), (0,0,8,0) and (0,0,16,0).
					lp.setMargins(columnIndx == 0 ? horzMarginSize : 0, 0, columnIndx == (columns - 1) ? horzMarginSize : marginSize, 0);
					currentParent.addView(userListItem, lp);
				}
				else
				{
					PeopleListTeaser teaser = new PeopleListTeaser(getActivity(), width);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(titleMaxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
					teaser.setContent((ParsedResponse)block.items.get(cellIndx));
					lp.setMargins(columnIndx == 0 ? horzMarginSize : 0, 0, columnIndx == (columns - 1) ? horzMarginSize : marginSize, 0);
					teaser.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							PeopleListTeaser listTeaser = (PeopleListTeaser)view;
							// Only kinds 8 and 9 react, opening screens 10 and 11 with CLEAR_TOP
							// so an existing HomeActivity is reused; other kinds do nothing.
							switch(listTeaser.getUserListItem().kind)
							{
								case 8:
									Intent intent = new Intent(getActivity(), HomeActivity.class);
									intent.putExtra("a.c.homepos", 10);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									getActivity().startActivity(intent);

									break;
								case 9:
									intent = new Intent(getActivity(), HomeActivity.class);
									intent.putExtra("a.c.homepos", 11);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									getActivity().startActivity(intent);
									break;
							}
						}
					});
					currentParent.addView(teaser, lp);
				}
			}
			else
			{
				break;
			}
		}
		homeBlockView.addElement(currentParent, false);

		// As in the status block, the button appears only when there are fewer items than
		// maxCount.
		if(block.items.size() < block.maxCount)
		{
			final Button actionButton = createActionButton(block);
			homeBlockView.addElement(actionButton, true);
		}
		// Only the first type 12 block built after an avatar change expands; clearing the flag
		// stops later rebuilds from expanding again.
		if(pendingScroll && (block.type == 12))
		{
			homeBlockView.expand();
			pendingScroll = false;
		}

		return homeBlockView;
	}

	/**
	 * Every item must be a Profile; they fill a large user list adapter that backs the horizontal
	 * list built into HomeBlockView, which is made visible here.
	 */
	private HomeBlockView createHorizontalListBlock(HomeBlock block)
	{
		HomeBlockView homeBlockView = new HomeBlockView(getActivity(), this, block.maxCount, block.title, block.color, 0, block.type);
		HorizontalListView adapterView = (HorizontalListView)homeBlockView.findViewById(R.id.homeblock_teaser_horizontallist);
		adapterView.setVisibility(View.VISIBLE);

		final UserListLargeAdapter adapter = new UserListLargeAdapter(getActivity(), connectionHelper, false);
		adapter.clearUsers();
		Profile profile;
		for(Object obj : block.items)
		{
			profile = (Profile)obj;
			adapter.addUser(profile);
		}
		adapter.notifyDataSetChanged();
		adapterView.setAdapter(adapter);
		adapterView.setItemLayout(adapter.getItemSizeWithMargin(), adapter.getSidePadding());

		adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					// The item is looked up by its id cast to int; any exception while resolving
					// or opening the profile is logged and the click is ignored.
					Profile user = adapter.getItem((int)id);
					UiHelper.openProfileWithList(getActivity(), user.getUserId(), adapter.getUsers());
				}
				catch (Exception ex)
				{
					Logger.logError("", ex);
				}
			}
		});

		return homeBlockView;
	}

	/**
	 * Returns the largest maxCount across the blocks, or 0 for an empty list.
	 */
	private int findMaxNumber(ArrayList<HomeBlock> blocks)
	{
		int max = 0;
		for(HomeBlock block : blocks)
		{
			if(block.maxCount > max)
			{
				max = block.maxCount;
			}
		}

		return max;
	}

	/**
	 * Only ItemListRequest replies are handled. A failure shows an error; a success is ignored
	 * while no user is logged in, and otherwise its data must be an ArrayList of HomeBlock, which
	 * replaces the previous blocks in response order, with block types not listed in the switch
	 * skipped.
	 */
	@Override
	public void onResponse(ResponseEvent responseEvent)
	{
		super.onResponse(responseEvent);
		if(responseEvent.getRequest() instanceof ItemListRequest)
		{
			if(responseEvent.isFailed())
			{
				UiHelper.showResponseError(responseEvent, getString(R.string.home_error));
			}
			else if(SessionManager.getInstance().getUser() != null)
			{
				ArrayList<HomeBlock> blocks = (ArrayList<HomeBlock>)responseEvent.getData();
				if(SessionManager.getInstance().getUser() == null)
				{
					lastUserId = -1;
				}
				else
				{
					lastUserId = SessionManager.getInstance().getUser().getStatusMask();
				}
				// Removing the old blocks first keeps repeated replies from stacking duplicate
				// blocks.
				removeBlocks();
				// The shared maximum is set before any block view is created, so it already
				// reflects this reply when they are built.
				HomeBlockView.setMaxNumber(findMaxNumber(blocks));
				// teaserList is null after onDestroy, so a reply arriving then builds nothing.
				if(teaserList == null)
				{
					return;
				}

				// Server mode 4 gets a 6dp spacer in the background colour ahead of the first
				// block.
				if(SessionManager.getInstance().getServerMode() == 4)
				{
					View buffer = new View(getActivity());
					LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiHelper.dpToPx(6));
					buffer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background));
					teaserList.addView(buffer, layout);
				}

				for(HomeBlock block : blocks)
				{
					switch(block.type)
					{
						case 0:
							teaserList.addView(createPeopleBlock(block));
							break;

						case 4:
							teaserList.addView(createPeopleBlock(block));
							break;

						case 5:
							teaserList.addView(createPeopleBlock(block));
							break;

						case 11:
							teaserList.addView(createPeopleBlock(block));
							break;

						case 12:
							teaserList.addView(createPeopleBlock(block));
							break;

						case 13:
							teaserList.addView(createPeopleBlock(block));
							break;

						case 3:
							teaserList.addView(createHorizontalListBlock(block));
							break;

						case 1:
							teaserList.addView(createTagBlock(block));
							break;

						case 10:
							teaserList.addView(createListBlock(block));
							break;

						case 8:
							teaserList.addView(createSplitListBlock(block));
							break;

						case 9:
							teaserList.addView(createSplitListBlock(block));
							break;

						case 14:
							teaserList.addView(createTeaserBlock(block));
							break;

						case 6:
							teaserList.addView(createStatusBlock(block));
							break;

						case 2:
							teaserList.addView(createPhotoBlock(block));
							break;

						case 7:
							teaserList.addView(createEditProfileBlock(block));
							break;
					}
				}
			}
		}
	}

	/**
	 * Request codes 1231 to 1233 act only on RESULT_OK; code 6546 is the invite started by
	 * openInvite and is tracked for both outcomes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == Activity.RESULT_OK)
		{
			switch(requestCode)
			{
				// Builds the content object through MediaCapture and uploads it; any exception is
				// printed and the upload is dropped.
				case 1231:
					try
					{
						uploadContent(MediaCapture.createContentObject(getActivity()));
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					break;
				case 1232:
					// Without result data there is no content to upload, so the method returns.
					if(data == null)
					{
						return;
					}
					uploadContent((ContentObject)data.getParcelableExtra("a.c.content"));
					break;
				case 1233:
					// On a special server, only items whose total is 1 become the profile picture. Any
					// other item shows an error after one second and is not set.
					MediaItem item = (MediaItem)data.getSerializableExtra("a.c.content");
					if(item != null)
					{
						if(SessionManager.getInstance().isSpecialServer()
								&& (item.total != 1))
						{
							threadHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									InAppNotificationView.InAppNotification.showError(R.string.manageimage_sexprofilepic_error);
								}
							}, 1000);
							break;
						}
						// The picked item's level value is what gets sent as the new profile
						// picture.
						ActionCommands.setProfilePic(item.getLevel());
					}
					break;
			}
		}
		if(requestCode == 6546)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				// The invitation ids returned by the invite screen are counted for tracking and
				// passed to the server.
				String[] addressess = AppInviteInvitation.getInvitationIds(resultCode,
						data);
				if(addressess != null)
				{
					QuatschaApp.trackEvent("home", "storeinvite_ok_" + addressess.length, "", 0L);
					ServerActions.sendUserIds(addressess);
				}
			}
			else
			{
				QuatschaApp.trackEvent("home", "storeinvite_canceled", "", 0L);
			}
		}
	}

	/**
	 * A null content object is ignored. Otherwise the object is stamped with its description flag,
	 * content type 2 and source id -2, wrapped in a one-element list and handed to UploadService
	 * under "a.c.ucontent".
	 */
	private void uploadContent(ContentObject co)
	{
		if(co != null)
		{
			co.description = true;
			co.contentType = 2;
			co.sourceId = -2;
			ArrayList<ContentObject> contentList = new ArrayList<>(1);
			contentList.add(co);
			Intent intent = new Intent(getActivity(), UploadService.class);
			intent.putExtra("a.c.ucontent", contentList);
			getActivity().startService(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registration here is balanced by the unregister in onDestroy; the onEventMainThread
		// handlers receive events only between the two.
		EventBus.getDefault().register(this);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.homefrag, menu);
	}

	/**
	 * Binds the header views and chooses the switch and bulb by server mode. Without a connected
	 * server it logs out and returns the bare layout, skipping all the wiring below.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final FrameLayout root = (FrameLayout)inflater.inflate(R.layout.fragment_home, container, false);
		teaserList = (LinearLayout)root.findViewById(R.id.home_teaserlist);
		scrollView = (ObservableScrollView)root.findViewById(R.id.home_scrollview);
		final LinearLayout sticky = (LinearLayout)root.findViewById(R.id.home_sticky);

		statusText = (TextView)root.findViewById(R.id.home_status);
		greetingText = (TextView)root.findViewById(R.id.home_hi);
		statusArrow = (StatusArrowView)root.findViewById(R.id.home_statusarrow);
		premiumHint = (TextView)root.findViewById(R.id.home_premiumhint);
		updateInfoView = root.findViewById(R.id.home_updateinfo);

		// These locals shadow the bulbView field, which is why the field is assigned through
		// this.bulbView.
		BulbView bulbView = (BulbView)root.findViewById(R.id.home_bulb);
		BulbView bulbView3s = (BulbView)root.findViewById(R.id.home_bulb3s);
		final RelativeLayout switchRel = (RelativeLayout)root.findViewById(R.id.home_switch_rel);
		SwitchNDView switchND = (SwitchNDView)root.findViewById(R.id.home_switch);
		Switch3SView switch3s = (Switch3SView)root.findViewById(R.id.home_switch3s);
		whatText = (TextView)root.findViewById(R.id.home_what);

		if(SessionManager.getInstance().getConnectedServer() == null)
		{
			UiHelper.logout(getActivity(), true);
			return root;
		}

		switch(SessionManager.getInstance().getServerMode())
		{
			// Mode 1 uses the three-state switch and its bulb; mode 3 uses the other switch and
			// bulb; mode 4 hides the status views and both switch sets and leaves switchView
			// unset; any other mode picks the three-state pair and hides everything, after which
			// the three-state switch is made visible again below while its bulb stays hidden.
			case 1:
				switchView = switch3s;
				this.bulbView = bulbView3s;

				updateBulb();

				bulbView.setVisibility(View.GONE);
				switchND.setVisibility(View.GONE);

				whatText.setText(R.string.home_status_quatscha);

				break;

			case 3:
				switchView = switchND;
				this.bulbView = bulbView;

				updateBulb();

				bulbView3s.setVisibility(View.GONE);
				switch3s.setVisibility(View.GONE);

				whatText.setText(R.string.home_status_erotik);

				break;

			case 4:
				statusArrow.setVisibility(View.GONE);
				statusText.setVisibility(View.GONE);

				bulbView3s.setVisibility(View.GONE);
				switch3s.setVisibility(View.GONE);

				bulbView.setVisibility(View.GONE);
				switchND.setVisibility(View.GONE);

				break;

			default:
				switchView = switch3s;
				this.bulbView = bulbView3s;

				bulbView.setVisibility(View.GONE);
				switchND.setVisibility(View.GONE);

				bulbView3s.setVisibility(View.GONE);
				switch3s.setVisibility(View.GONE);

				break;
		}

		if(switchView != null)
		{
			switchView.setVisibility(View.VISIBLE);
			switchView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// When the feature check fails, refreshStatus is called to reset the switch
					// and nothing else changes.
					if(!UiHelper.checkFreemiumFeature(19, getContext(), getFragmentManager()))
					{
						switchView.refreshStatus();
						return;
					}
					updateStatus(switchView);
					if(SessionManager.getInstance().getUser() == null)
					{
						return;
					}
					// The switch's user mode is applied to the local profile before the request is
					// sent, then the block list is reloaded and the entity cache is cleared so
					// stale entries are not reused.
					SessionManager.getInstance().getUser().applyFlagMask(switchView.getUserMode());
					QuatschaApp.getConnectionManager().sendRequest(new SparseArrayRequest(connectionHelper,
							connectionHelper.newTimedRequestId()));

					// Each time the switch is used while the bulb shows, the bulb is hidden and
					// the "SHOWBULBNEW" counter grows; updateBulb stops showing it once the
					// counter reaches 4.
					if(HomeFragment.this.bulbView.getVisibility() == View.VISIBLE)
					{
						HomeFragment.this.bulbView.setVisibility(View.INVISIBLE);
						AppConfig.setIntPref("SHOWBULBNEW", AppConfig.getPrefs().getInt("SHOWBULBNEW", 0) + 1);
					}
					reloadBlocks();

					EntityCache.getInstance().clear();
				}
			});
			switchView.refreshStatus();
			updateStatus(switchView);
		}

		final String originalText = getString(R.string.home_freeuser);
		final Spannable span = SpannableString.valueOf(UiHelper.fromHtmlCompat(originalText));
		// the "[crown]" placeholder is replaced by the crown icon
		final int index = span.toString().indexOf("[crown]");
		final ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.ic_crown);
		// The 7 is the length of "[crown]"; the string must contain the placeholder, since an
		// index of -1 gives an invalid span range.
		span.setSpan(imageSpan, index, index + 7, 0);
		premiumHint.setText(span);

		editProfileButton = (ImageView)root.findViewById(R.id.home_editprofile);
		// The button stays disabled without a logged-in user; refreshHeader enables it once one is
		// known.
		editProfileButton.setEnabled(false);
		if(SessionManager.getInstance().getUser() != null)
		{
			editProfileButton.setEnabled(true);
		}
		final ImageView stickyImage = (ImageView)root.findViewById(R.id.home_stickyimage);
		profileImage = (RoundedImageView)root.findViewById(R.id.home_profile);
		profileImage.setThreadHandler(threadHandler);
		profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		profileImage.setInitialHeight(UiHelper.dpToPx(120));
		profileImage.setInitialWidth(UiHelper.dpToPx(120));
		profileImage.setImageFitType(1);
		profileImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UiHelper.openOwnProfile(getActivity());
			}
		});
		crownView = root.findViewById(R.id.home_crown);
		final View stickyImage1 = root.findViewById(R.id.home_stickyimage1);

		// Mode 4 makes both sticky image views 250dp tall by editing their layout params in place
		// before the view is first laid out.
		if(SessionManager.getInstance().getServerMode() == 4)
		{
			RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams)stickyImage.getLayoutParams());
			lp.height = UiHelper.dpToPx(250);
			LinearLayout.LayoutParams lp1 = ((LinearLayout.LayoutParams)stickyImage1.getLayoutParams());
			lp1.height = UiHelper.dpToPx(250);
		}

		try
		{
			// An age (the homeImage resource) of -1 means the server has no header image, so a grey background is
			// used. Running out of memory while loading the image falls back to the same grey.
			if(SessionManager.getInstance().getConnectedServer() != null && SessionManager.getInstance().getConnectedServer().age != -1)
			{
				stickyImage.setImageResource(SessionManager.getInstance().getConnectedServer().age);
			}
			else
			{
				stickyImage.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightgrey));
			}
		}
		catch (OutOfMemoryError ex)
		{
			System.gc();
			Logger.logError("", ex);
			stickyImage.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightgrey));
		}

		UiHelper.setProfileImage(SessionManager.getInstance().getUser(), profileImage, 2);
		editProfileButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UiHelper.openEditProfile(getActivity());
			}
		});

		root.findViewById(R.id.home_settings).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UiHelper.openSettingsMain(getActivity());
			}
		});

		if(this.bulbView != null)
		{
			// Posted so it runs after layout, when the bulb and switch heights are known. The
			// offset starts at 225dp and, outside modes 1 and 4, is raised by half the height
			// difference; at density 2 with a 120 pixel bulb and 80 pixel switch it becomes 450 -
			// 20 = 430. Exceptions are swallowed.
			this.bulbView.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						headerOffset = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 225, getResources()
								.getDisplayMetrics()));
						int mode = SessionManager.getInstance().getServerMode();
						if((mode != 1) && (mode != 4))
						{
							headerOffset -= ((HomeFragment.this.bulbView.getHeight() - switchView.getHeight())) / 2;
						}
						switchRel.scrollTo(0, -headerOffset);
					}
					catch (Exception ex)
					{
						;/* NOP */
					}
				}
			});
		}
		scrollView.setScrollViewListener(new OnScrollChangedListener()
		{
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy)
			{
				scrollY = y;
				if(stickyHeight == 0 && stickyImage.getHeight() > 0)
				{
					stickyHeight = stickyImage.getHeight();
				}
				// The header counts as visible unless a server is connected and the mode is 3.
				boolean headerVisible = SessionManager.getInstance().getConnectedServer() != null
						&& SessionManager.getInstance().getServerMode() == 3 ? false : true;

				// The sticky header follows the scroll until its own height and then stays pinned:
				// with stickyHeight 500 and y 600 it is scrolled to 500, but in mode 3 it scrolls
				// the full 600.
				sticky.scrollTo(0, y > stickyHeight && stickyHeight > 0 && headerVisible ? stickyHeight : y);
				switchRel.scrollTo(0, -headerOffset + y);
			}
		});
		// Measured after layout: display height minus the status bar inset and the action bar
		// height, for example 1920 - 72 - 168 = 1680. Exceptions leave visibleHeight unchanged.
		scrollView.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
					Rect r = new Rect();
					getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
					int statusBarHeight = r.top;
					visibleHeight = UiHelper.getDisplayHeight(getActivity()) - statusBarHeight
							- (ab != null ? ab.getHeight() : 0);
				}
				catch (Exception ex)
				{
					;/* NOP */
				}
			}
		});

		statusText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new UserModeDescriptionDialog().show(HomeFragment.this.getFragmentManager(), "usermode");
				QuatschaApp.trackEvent("home", "usermodeinfo", "", 0L);
			}
		});

		return root;
	}

	/**
	 * Sums the heights of the children before blockView into current and takes the block's height
	 * as current2; if the block is not a child, current covers every child. The target is the
	 * smaller of the offset that puts the block's bottom at the bottom of the visible area and the
	 * offset that puts its top just below the status text.
	 */
	public void adjustScroll(HomeBlockView blockView)
	{
		int current = 0;
		int current2 = 0;

		if(teaserList != null)
		{
			for(int i = 0; i < teaserList.getChildCount(); i++)
			{
				if(teaserList.getChildAt(i) != blockView)
				{
					current += teaserList.getChildAt(i).getHeight();
				}
				if(teaserList.getChildAt(i) == blockView)
				{
					current2 = teaserList.getChildAt(i).getHeight();
					break;
				}
			}
		}

		// Example: current 2000, block 600, visibleHeight 1680 and status text 100 give newScroll
		// 2000 - 1080 = 920 and noNewsPaperHeight 1900, so the target is 920.
		int newScroll = current - (visibleHeight - current2);
		int statusBarHeight = (SessionManager.getInstance().getConnectedServer() != null
				&& SessionManager.getInstance().getServerMode() == 3 ? 0 : 1) != 0 ? statusText
				.getHeight() : 0;
		int noNewsPaperHeight = current - statusBarHeight;
		int scrollTo = Math.min(newScroll, noNewsPaperHeight);
		// A target above the current scroll is ignored, so the list only scrolls down; from
		// scrollY 300 the example flings to 920, from 1000 it stays.
		if(scrollTo < scrollY)
		{
			return;
		}

		FlingScroller scroller = new FlingScroller();
		scroller.fling(scrollTo, 1);
	}

	@Override
	public void onDestroy()
	{
		// The cache clear ignores failures; nulling the views afterwards makes the FlingScroller,
		// onResponse and updateStatus null checks skip work that arrives late.
		super.onDestroy();
		if(imageLoader != null)
		{
			try
			{
				imageLoader.clearCache();
			}
			catch (Exception ex)
			{
				;/* NOP */
			}
			imageLoader = null;
		}
		teaserList = null;
		scrollView = null;
		statusText = null;
		EventBus.getDefault().unregister(this);
	}

	/**
	 * A failed session event is ignored; a successful one refreshes the header and, if this start
	 * has not loaded yet, loads the blocks once.
	 */
	public void onEventMainThread(SessionEvent sessionEvent)
	{
		if(!sessionEvent.failed)
		{
			refreshHeader();
			if(needsInitialLoad)
			{
				needsInitialLoad = false;
				reloadBlocks();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// The store page is built from AppConfig.packageName and opened in a new task.
		if(menuItem.getItemId() == R.id.menu_home_rate)
		{
			QuatschaApp.trackEvent("home", "storerate", "", 0L);
			Intent openRate = new Intent(Intent.ACTION_VIEW);
			openRate.setData(Uri.parse("market://details?id=" + AppConfig.packageName));
			openRate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(openRate);
			return true;
		}
		if(menuItem.getItemId() == R.id.menu_home_invite)
		{
			QuatschaApp.trackEvent("home", "storeinvite", "", 0L);
			openInvite();
			return true;
		}
		if(menuItem.getItemId() == R.id.menu_home_search)
		{
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			startActivity(intent);
			QuatschaApp.trackEvent("leftdrawer", "click_search", "", 0L);
			return true;
		}
		if(menuItem.getItemId() == R.id.menu_home_update)
		{
			// The update item opens the AppConfig.lastNotice address, as the update panel's button
			// does.
			Uri riotUri = Uri.parse(AppConfig.lastNotice);
			Intent intent = new Intent(Intent.ACTION_VIEW, riotUri);
			startActivity(intent);
			QuatschaApp.trackEvent("home", "doUpdate_menu", "", 0L);
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// When the store link is disabled both the rate and invite items are hidden; otherwise the
		// rate item's title names the app.
		if(menu.findItem(R.id.menu_home_rate) != null)
		{
			if(!AppConfig.showGooglePlayLink)
			{
				menu.findItem(R.id.menu_home_rate).setVisible(false);
				menu.findItem(R.id.menu_home_invite).setVisible(false);
			}
			else
			{
				menu.findItem(R.id.menu_home_rate).setTitle(
						getString(R.string.homepage_marketrating_title, getString(R.string.app_name)));
			}
		}
		// The update item shows only when pushSenderName has text, matching the condition under
		// which showUpdatePrompt shows its update panel.
		if(TextUtils.isEmpty(AppConfig.pushSenderName))
		{
			menu.findItem(R.id.menu_home_update).setVisible(false);
		}
	}

	/**
	 * The invite carries the user's id as the "inviter" referral parameter and returns to
	 * onActivityResult under request code 6546.
	 */
	private void openInvite()
	{
		final HashMap<String, String> subject = new HashMap<String, String>(1);
		subject.put("inviter", SessionManager.getInstance().getUserId() + "");

		AppInviteInvitation.IntentBuilder builder = new AppInviteInvitation.IntentBuilder(
				getString(R.string.homeactivity_invite)
		).setMessage(
				getString(R.string.home_invite_message, getString(R.string.app_name)))
				.setAdditionalReferralParameters(subject)
				;

		Intent intent = builder.build();
		startActivityForResult(intent, 6546);
	}

	/**
	 * The first three children of the list are kept and everything after them is removed; index 3
	 * is removed repeatedly because later children shift down, so 7 children take 4 removals.
	 * onStart's check of 3 or fewer children relies on the same count.
	 */
	private void removeBlocks()
	{
		if(teaserList != null)
		{
			final int childCount = teaserList.getChildCount();
			for(int i = 3; i < childCount; i++)
			{
				teaserList.removeViewAt(3);
			}
		}

	}

	private void reloadBlocks()
	{
		// Sends both column counts with the request, the same resources createPeopleBlock uses to
		// lay out its row.
		ActionCommands.sendPlainRequest(connectionHelper, connectionHelper.newTimedRequestId(), getActivity().getResources().getInteger(R.integer.peoplelist_columncount), getActivity().getResources().getInteger(R.integer.peoplepokelist_columncount));
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Does nothing while the switch has no status; otherwise it colours the arrow and status text
	 * with the switch's colour resource and shows its text.
	 */
	private void updateStatus(SwipeStatusView view)
	{
		if(view.getStatus() == SwipeStatusView.Status.NOSTATUS)
		{
			return;
		}
		statusArrow.setColor(view.getStatusColor());
		if(statusText != null)
		{
			statusText.setBackgroundColor(ContextCompat.getColor(getContext(), view.getStatusColor()));
		}
		if(statusText != null)
		{
			statusText.setText(view.getStatusText());
		}
	}

	private void updateBulb()
	{
		// While the "SHOWBULBNEW" counter is below 4, mode 1 always shows the bulb and other modes
		// show it only when the switch status is RIGHT; from 4 on it is hidden. For example,
		// counter 2 in mode 3 with status LEFT hides it.
		if(bulbView != null)
		{
			int showCount = AppConfig.getPrefs().getInt("SHOWBULBNEW", 0);
			if(showCount < 4)
			{
				if(SessionManager.getInstance().getServerMode() != 1)
				{
					if(switchView.getStatus() == SwipeStatusView.Status.RIGHT)
					{
						bulbView.setVisibility(View.VISIBLE);
					}
					else
					{
						bulbView.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					bulbView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				bulbView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		refreshHeader();
		boolean needsRefresh = false;
		// Three or fewer children means no blocks are built yet; with a user present and no load
		// made in this start, the blocks are loaded now.
		if(teaserList.getChildCount() <= 3)
		{
			if(SessionManager.getInstance().getUser() != null && needsInitialLoad)
			{
				needsInitialLoad = false;
				reloadBlocks();
				needsRefresh = true;
			}
		}
		if(!needsRefresh)
		{
			// Otherwise a status mask that differs from the one recorded at the last build
			// triggers a reload.
			if(SessionManager.getInstance().getUser() != null && lastUserId != SessionManager.getInstance().getUser().getStatusMask())
			{
				reloadBlocks();
			}

		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Resetting the flag lets the next start, or the next successful session event, perform a
		// fresh initial load.
		needsInitialLoad = true;
	}

	/**
	 * Without a logged-in user the header is left untouched. The picture comes first from the
	 * "ppu" URL preference, else from a pending upload's thumbnail, else from the profile; then
	 * mode, switch, bulb, crown and the two prompts are refreshed in that order.
	 */
	private void refreshHeader()
	{
		Profile own = SessionManager.getInstance().getUser();
		if(own == null)
		{
			return;
		}

		greetingText.setText(String.format(getString(R.string.home_hi), own.getNickname()));

		profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

		String url = AppConfig.getPrefs().getString("ppu", "");
		if(!TextUtils.isEmpty(url))
		{
			new BitmapLoader(url, new BitmapLoader.OnBitmapLoadedListener()
			{
				@Override
				public void onBitmapLoaded(final Bitmap bitmap)
				{
					// A failed load returns null and keeps the current image.
					if(bitmap != null)
					{
						profileImage.setImageBitmap(bitmap);
					}
				}
			});
		}
		else
		{
			ContentObject pendingUpload = SessionManager.getInstance().getPendingUpload();
			if(pendingUpload != null)
			{
				if(imageLoader == null)
				{
					imageLoader = new ThumbnailLoader();
				}
				imageLoader.loadInto(pendingUpload, profileImage, getResources().getDimensionPixelSize(R.dimen.pmdetail_image_size), false);
			}
			else
			{
				UiHelper.setProfileImage(own, profileImage, 2);
			}
		}

		// In mode 4 the profile's three type flags are checked in order and the first one set
		// chooses whatText's text and colour; with none set the text stays as it was.
		if(SessionManager.getInstance().getServerMode() == 4)
		{
			if(own.isGayActive())
			{
				whatText.setText(R.string.profile_gaytype1_me);
				whatText.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
			}
			else if(own.isGayBoth())
			{
				whatText.setText(R.string.profile_gaytype2_me);
				whatText.setTextColor(ContextCompat.getColor(getContext(), R.color.yellow));
			}
			else if(own.isGayPassive())
			{
				whatText.setText(R.string.profile_gaytype3_me);
				whatText.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
			}
		}
		if(switchView != null)
		{
			switchView.refreshStatus();
			updateStatus(switchView);
		}

		// updateBulb runs before updateCrown, so a user who is not highlighted ends with the bulb
		// hidden whatever updateBulb chose.
		updateBulb();
		updateCrown(own);
		editProfileButton.setEnabled(true);
		// The update prompt runs first because the rating prompt backs off whenever the shared
		// panel is already showing.
		showUpdatePrompt();
		showRatingPrompt();
	}

	/**
	 * Does nothing without a user or without billing support. A highlighted user sees the crown
	 * and no hint; anyone else sees the upgrade hint, with the crown and bulb hidden.
	 */
	private void updateCrown(final Profile own)
	{
		if(own == null || !BillingHelper.isBillingSupported())
		{
			return;
		}
		if(own.isHighlighted())
		{
			crownView.setVisibility(View.VISIBLE);
			premiumHint.setVisibility(View.GONE);
		}
		else
		{
			premiumHint.setVisibility(View.VISIBLE);
			premiumHint.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					QuatschaApp.trackEvent("billing", "openBillingHome", "", 0L);
					UiHelper.openUpgrade(getActivity());
				}
			});

			crownView.setVisibility(View.GONE);
			if(bulbView != null)
			{
				bulbView.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void showUpdatePrompt()
	{
		// "updinfo" holds the launch count at which the panel was last dismissed; on first use it
		// only stores the current count, and the panel appears on a later call once
		// AppConfig.launchCount differs from it.
		int infoCount = AppConfig.getPrefs().getInt("updinfo", 0);
		if(infoCount == 0)
		{
			AppConfig.setIntPref("updinfo", AppConfig.launchCount);
		}
		else if(AppConfig.launchCount != infoCount)
		{
			// A non-empty pushSenderName shows the update panel, whose buttons open the notice
			// address or dismiss it; otherwise a non-empty lastError shows an info panel whose
			// button only dismisses it.
			if(!TextUtils.isEmpty(AppConfig.pushSenderName))
			{
				QuatschaApp.trackEvent("home", "showUpdateText", "", 0L);
				((TextView)updateInfoView.findViewById(R.id.home_updateinfo_title))
						.setText(R.string.updateinfo_title_update);
				((TextView)updateInfoView.findViewById(R.id.home_updateinfo_text))
						.setText(AppConfig.pushSenderName);
				updateInfoView.setVisibility(View.VISIBLE);

				TextView ok = (TextView)updateInfoView.findViewById(R.id.home_updateinfo_ok);
				ok.setText(R.string.updateinfo_action_update);
				ok.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Uri riotUri = Uri.parse(AppConfig.lastNotice);
						Intent intent = new Intent(Intent.ACTION_VIEW, riotUri);
						startActivity(intent);
						QuatschaApp.trackEvent("home", "doUpdate", "", 0L);
					}
				});

				View cancelButton = updateInfoView.findViewById(R.id.home_updateinfo_cancel);
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						updateInfoView.setVisibility(View.GONE);
						AppConfig.setIntPref("updinfo", AppConfig.launchCount);
						QuatschaApp.trackEvent("home", "cancelUpdate", "", 0L);
					}
				});
			}
			else if(!TextUtils.isEmpty(AppConfig.lastError))
			{
				QuatschaApp.trackEvent("home", "showInfoText", "", 0L);
				((TextView)updateInfoView.findViewById(R.id.home_updateinfo_title))
						.setText(R.string.updateinfo_title_info);
				((TextView)updateInfoView.findViewById(R.id.home_updateinfo_text))
						.setText(AppConfig.lastError);
				updateInfoView.setVisibility(View.VISIBLE);

				updateInfoView.findViewById(R.id.home_updateinfo_ok)
						.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								updateInfoView.setVisibility(View.GONE);
								AppConfig.setIntPref("updinfo", AppConfig.launchCount);
								QuatschaApp.trackEvent("home", "okInfo", "", 0L);
							}
						});

				// The flag limits counting to once while it stays set. The counter goes 0 to 1, 2,
				// 3, 4, and on the next counted showing, with count 4, the current launch is
				// stored and the counter removed, which stops the info panel until the launch
				// count next differs.
				if(!AppConfig.flagUnused)
				{
					AppConfig.flagUnused = true;
					int count = AppConfig.getPrefs().getInt("updinfo_count", 0);
					if(count > 3)
					{
						AppConfig.setIntPref("updinfo", AppConfig.launchCount);
						AppConfig.removePref("updinfo_count");
					}
					else
					{
						AppConfig.setIntPref("updinfo_count", count + 1);
					}
				}

			}

		}
	}

	/**
	 * Runs only while the store link is enabled and "marketpop" is still true. The first call
	 * schedules the prompt two days ahead; once that time passes it shows in the shared panel,
	 * unless the panel is anything but GONE, so an invisible panel also blocks it. Exceptions are
	 * logged.
	 */
	private void showRatingPrompt()
	{
		try
		{
			if(AppConfig.showGooglePlayLink)
			{
				if(AppConfig.getPrefs().getBoolean("marketpop", true))
				{
					long when = AppConfig.getPrefs().getLong("timetrate", 0);
					if(when == 0)
					{
						AppConfig.setLongPref("timetrate", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS * 2);
					}
					else if(when < System.currentTimeMillis())
					{
						if(updateInfoView.getVisibility() != View.GONE)
						{
							return;
						}
						updateInfoView.setVisibility(View.VISIBLE);
						((TextView)updateInfoView.findViewById(R.id.home_updateinfo_title))
								.setText(getString(R.string.homepage_marketrating_title, getString(R.string.app_name)));
						((TextView)updateInfoView.findViewById(R.id.home_updateinfo_text))
								.setText(R.string.home_rateapp);

						Button ok = (Button)updateInfoView.findViewById(R.id.home_updateinfo_ok);
						ok.setText(R.string.home_ratenow);
						ok.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id=" + QuatschaApp.getAppContext().getPackageName()));
								startActivity(intent);
								// Rating turns "marketpop" off, so the prompt is not scheduled
								// again.
								AppConfig.setBooleanPref("marketpop", false);
								QuatschaApp.trackEvent("rateApp", "yes", "", 0L);
							}
						});

						Button cancelButton = (Button)updateInfoView.findViewById(R.id.home_updateinfo_cancel);
						cancelButton.setText(R.string.home_ratelater);
						cancelButton.setVisibility(View.VISIBLE);
						cancelButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								updateInfoView.setVisibility(View.GONE);
								int count = AppConfig.getPrefs().getInt("ratelatercount", 0);
								// Each "later" pushes the next showing out by the press count: the
								// first by 3 days, the second by 31 days, and the third and later
								// by 7 days each, then increments the count.
								if(count == 0)
								{
									AppConfig.setLongPref("timetrate", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS * 3);
								}
								else if(count >= 2)
								{
									AppConfig.setLongPref("timetrate", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS * 7);
								}
								else
								{
									AppConfig.setLongPref("timetrate", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS * 31);
								}

								QuatschaApp.trackEvent("rateApp", "later" + "_" + count, "", 0L);
								AppConfig.setIntPref("ratelatercount", count + 1);
							}
						});
						Button contactButton = (Button)updateInfoView.findViewById(R.id.home_updateinfo_contact);
						contactButton.setVisibility(View.VISIBLE);
						contactButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								UiHelper.openCommunityInquiries(getContext(), true);
								QuatschaApp.trackEvent("rateApp", "contact", "", 0L);
							}
						});

						QuatschaApp.trackEvent("rateApp", "show", "", 0L);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Logger.logError("", ex);
		}
	}

	/**
	 * A billing change can change the highlighted state, so only the crown and hint are refreshed.
	 */
	public void onEventMainThread(BillingEvent event)
	{
		final Profile own = SessionManager.getInstance().getUser();
		updateCrown(own);
	}

	/**
	 * Profile changes refresh the whole header, including the picture, switch and prompts.
	 */
	public void onEventMainThread(ProfileChangedEvent event)
	{
		refreshHeader();
	}

	public void onEventMainThread(AvatarUpdateEvent event)
	{
		// Only a real change reloads; it also flags the next type 12 people block to expand when
		// built.
		if(event.isChanged())
		{
			pendingScroll = true;
			reloadBlocks();
		}
	}
}
