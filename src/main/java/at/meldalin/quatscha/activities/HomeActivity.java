/*
 * Hosts the app's main screen: a left navigation drawer and one swappable content fragment chosen
 * by an integer position. Positions come from intent extras, saved state or drawer clicks, and all
 * go through openPositionWithIntent, which either swaps the fragment or starts another screen and
 * returns. Event-bus callbacks keep the drawer header, counters and toolbar badge current, and
 * show a consent dialog after login. Intent extras read in onCreate are kept as pending flags and
 * used one per PendingActionEvent, then cleared.
 */
package at.meldalin.quatscha.activities;

import app.base.BaseActivity;
import app.model.BillingHelper;
import app.billing.ActionCommands;
import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.MessageSyncManager;
import app.billing.NewsManager;
import app.billing.ServerActions;
import app.billing.SessionManager;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.PrivacyDialogFragment;
import app.events.PendingActionEvent;
import app.events.ProfileChangedEvent;
import app.events.ReconnectEvent;
import app.events.SessionEvent;
import app.ui.ActivityEventsTabFragment;
import app.ui.ChatRoomListTabFragment;
import app.ui.HomeFragment;
import app.ui.MessageThreadTabFragment;
import app.ui.NewsTabsFragment;
import app.ui.PeopleTabFragment;
import app.ui.UgcCategoriesFragment;
import app.request.ConsentItem;
import app.request.FileUploadRequest;
import app.request.PrivacySettingsRequest;
import app.util.BitmapLoader;
import app.util.MediaCapture;
import app.util.ThumbnailLoader;
import app.util.UiHelper;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.MultimediaContentType;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.LeftDrawerItemView;
import at.meldalin.quatscha.views.QuatschaImageView;

import androidx.core.content.ContextCompat;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * The drawer, drawerLayout, handler, controller and the right drawer are inherited fields used
 * throughout; leftDrawerView must be set in onCreate before any navigation, because
 * selectDrawerItem and every drawer call read it.
 */
public class HomeActivity extends BaseActivity {


	/**
	 * Private message session from the "SID" extra; -1 when absent, and only values above zero are
	 * acted on, once, in the PendingActionEvent handler.
	 */
	private int sessionId;
	/**
	 * Group from the "GID" extra; like sessionId, only values above zero trigger navigation, after
	 * which it is reset to 0.
	 */
	private int groupId;
	/**
	 * Guards ServerActions.sendInviteData so it runs on the first PendingActionEvent this instance
	 * receives and not again.
	 */
	private boolean startupDone;
	private boolean openMessageThread;
	private boolean openNews;
	/**
	 * Last position passed to openPositionWithIntent; saved in onSaveInstanceState and replayed on
	 * restore.
	 */
	private int currentPosition;
	private Toolbar toolbar;
	private boolean openMessageNoSetting;
	private boolean imageMessage;
	/**
	 * Image handed in through the "a.c.eiu" extra; once a PendingActionEvent uses it, it becomes
	 * null, and an upload screen opens if no earlier pending action won.
	 */
	private Uri externalImageUri;
	/**
	 * Created lazily in updateProfileView and dropped in onStop after its cache is cleared.
	 */
	private ThumbnailLoader profileImageLoader;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Set before super.onCreate so the field already holds this layout while the superclass's
		// onCreate runs; assigning it later would leave it unset during that call.
		contentLayoutId = R.layout.activity_home;
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(
					getResources().getColor(R.color.new_transparent));
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		
		// Must be looked up before the click listeners below and before openPosition, which both
		// read this view.
		leftDrawerView = findViewById(R.id.left_drawer);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null){
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					drawerLayout.openDrawer(leftDrawerView);
				}
			});
		}
		View leftdrawer_profile = leftDrawerView.findViewById(R.id.leftdrawer_profile);
		if (leftdrawer_profile != null){
			leftdrawer_profile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UiHelper.openOwnProfile(HomeActivity.this);
				}
			});
		}
		
		View leftdrawer_beta = leftDrawerView.findViewById(R.id.leftdrawer_beta);
		if (leftdrawer_beta != null){
			// The beta entry only gets a click handler when debug logging is on; otherwise it is
			// hidden rather than left inert.
			if (AppConfig.enableDebugLog){
				leftdrawer_beta.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(HomeActivity.this, BetaTesterActivity.class);
						startActivity(intent);
					}
				});
			} else {
				leftdrawer_beta.setVisibility(View.GONE);
			}
		}
		

		// Extras become pending flags here; none is acted on until a PendingActionEvent arrives,
		// except the start position, which opens at once.
		if (getIntent() != null) {
			sessionId = getIntent().getIntExtra("SID", -1);
			groupId = getIntent().getIntExtra("GID", -1);
			openMessageThread = getIntent().getBooleanExtra("OPMTHREAD", false);
			openNews = getIntent().getBooleanExtra("OPNEWS", false);
			openMessageNoSetting = getIntent().getBooleanExtra("OPMNOSET", false);
			imageMessage = getIntent().getBooleanExtra("IMGMSG", false);
			externalImageUri = getIntent().getParcelableExtra("a.c.eiu");
			if (externalImageUri != null){
				InAppNotificationView.InAppNotification.showSuccess(R.string.homeactivity_prepareupload);
			}

			// A "a.c.homepos" extra opens that position with the intent passed on, so positions 4
			// and 21 can read their own extras; without it the home fragment, position 0, is
			// shown.
			int tmp = getIntent().getIntExtra("a.c.homepos", -1);
			if (tmp != -1) {
				openPositionWithIntent(tmp, getIntent());
			} else {
				openPosition(0);
			}
		} else if (savedInstanceState != null) {
			int d = savedInstanceState.getInt("a.c.homepos", -1);
			if (d != -1)
				openPosition(d);
			else
				openPosition(0);
		} else
			openPosition(0);

		// Removes two tagged notifications whose id is the connected server id, so they are
		// cleared while this screen is open.
		NotificationManagerCompat nm = NotificationManagerCompat.from(QuatschaApp
				.getAppContext());

		nm.cancel("ntpm", SessionManager.getInstance().getConnectedServerId());
		nm.cancel("ntnews", SessionManager.getInstance().getConnectedServerId());

		ActionCommands.scheduleNewsAlarm(HomeActivity.this);

		AppConfig.setLongPref("lalo", System.currentTimeMillis());
		// The request limit is tied to the teaser column count for this screen.
		SessionManager.getInstance().maxRequests = UiHelper
				.getTeaserColumnCount(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

	/**
	 * selectedIndex counts only LeftDrawerItemView children, not all children, so separators and
	 * other views don't shift it. For example, with a header view first, index 1 selects the
	 * second drawer item, not the header's neighbour by child index. An index past the last item
	 * selects nothing.
	 */
	private void selectDrawerItem(int selectedIndex) {
		LinearLayout linearLayout = (LinearLayout) leftDrawerView.findViewById(R.id.leftdrawer_itemlist);
		int pos = 0;
		for (int i = 0; i < linearLayout.getChildCount(); i++) {
			View c = linearLayout.getChildAt(i);
			if (c instanceof LeftDrawerItemView) {
				((LeftDrawerItemView) c).setSelected(selectedIndex == pos);
				pos++;
			}
		}
	}
	private void openPosition(int position){
		openPositionWithIntent(position, null);
	}

	/**
	 * Central navigation step: marks the drawer, picks a fragment and title for the position,
	 * shows it, then closes the drawer after 400 ms. Positions 19, 20, 8 and 16 only start another
	 * screen or log out and return early, so the content fragment stays and the drawer is not
	 * closed. Unknown positions fall back to HomeFragment with no title change. intent may be
	 * null; then no extras are copied into arguments.
	 */
	private void openPositionWithIntent(int position, Intent intent) {
		Fragment fragment = null;
		Bundle bundle = new Bundle();
		int selectedIndex = 0;
		// currentPosition is written before the switch, so even positions that only launch
		// something and return are what gets saved and replayed on restore.
		currentPosition = position;
		selectDrawerItem(position);
		// Reset on each navigation; only the messages position turns it back on.
		rightDrawerDisabled = false;
		switch (position) {
		case 0:
			fragment = new HomeFragment();
			setActionBarTitleRes(R.string.menu_home);
			break;
		case 1:
			fragment = new PeopleTabFragment();
			selectedIndex = 1;
			setActionBarTitleRes(R.string.menu_users);
			break;
		// The blog opens AppConfig.sessionKey parsed as a URI with ACTION_VIEW, and only if it is
		// non-empty; the drawer marks item 9 either way.
		case 19: // blog
			selectDrawerItem(9);
			if (!TextUtils.isEmpty(AppConfig.sessionKey)){
				Intent iBlog = new Intent(Intent.ACTION_VIEW);
				iBlog.setData(Uri.parse(AppConfig.sessionKey));
				startActivity(iBlog);
			}
			return;
		case 20: // help
			selectDrawerItem(8);
			UiHelper.openInformation(HomeActivity.this);
			return;
		case 8: // settings
			selectDrawerItem(7);
			UiHelper.openSettingsMain(HomeActivity.this);
			return;
		// These positions all show the people list on a specific tab passed as "a.c.userlist_tab".
		// For example position 12 gives tab 1 and position 13 gives tab 14, while the drawer stays
		// on item 1.
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 17:
		case 18:
			fragment = new PeopleTabFragment();
			int tab = 0;
			if (position == 9){
				tab = 3;
			} else if (position == 10){
				tab = 6;
			} else if (position == 11){
				tab = 4;
			} else if (position == 12){
				tab = 1;
			} else if (position == 13){
				tab = 14;
			} else if (position == 17){
				tab = 15;
			} else if (position == 14){
				tab = 8;
			} else if (position == 18){
				tab = 17;
			} else {
				tab = 6;
			}
			bundle.putInt("a.c.userlist_tab", tab);
			fragment.setArguments(bundle);
			setActionBarTitleRes(R.string.menu_users);
			selectedIndex = 1;
			break;
		case 21: // activity
			fragment = new ActivityEventsTabFragment();
			if (intent != null) {
				bundle.putInt("a.c.event_id", intent.getIntExtra("a.c.event_id", -1));
				bundle.putInt("a.c.eventtab", intent.getIntExtra("a.c.eventtab", -1));
				fragment.setArguments(bundle);
			}
			selectedIndex = 3;
			setActionBarTitleRes(R.string.menu_activities);
			break;
		// selectedIndex does double duty: it first carries the chat filter, then the drawer index.
		// Position 2 stores filter 0 and position 3 stores filter 3; both then mark drawer item 2.
		case 2: // chat
		case 3:
			fragment = new ChatRoomListTabFragment();
			if (position != 2){
				selectedIndex = 3;
			}
			bundle.putInt("a.c.chatlist_filter", selectedIndex);
			selectedIndex = 2;
			fragment.setArguments(bundle);
			setActionBarTitleRes(R.string.menu_chat);
			break;
		// When the connected server's mode is 3 or 4 and billing is enabled, the media position
		// opens the upgrade screen and returns; otherwise the media categories are shown, with
		// "a.c.categoryid" copied from the intent when present.
		case 4: // media
			boolean supportsMedia = SessionManager.getInstance()
					.getConnectedServer() != null
					&& (SessionManager.getInstance().getServerMode() == 3 || SessionManager
							.getInstance().getServerMode() == 4);

			if (supportsMedia && BillingHelper.isBillingEnabled()) {
				QuatschaApp
						.trackEvent("billing", "openBillingMedia", "", 0L);
				UiHelper.openUpgrade(HomeActivity.this);
				return;
			}
			fragment = new UgcCategoriesFragment();

			if (intent != null) {
				bundle.putInt("a.c.categoryid",
						intent.getIntExtra("a.c.categoryid", -1));
				fragment.setArguments(bundle);
			}
			selectedIndex = 4;
			setActionBarTitleRes(R.string.menu_media);
			break;
		// Messages is the one position that sets rightDrawerDisabled, so the right drawer is off
		// only while the message threads are shown.
		case 5:
			selectedIndex = 5;
			rightDrawerDisabled = true;
			fragment = new MessageThreadTabFragment();
			setActionBarTitleRes(R.string.menu_messages);
			break;
		case 6:
			fragment = new NewsTabsFragment();
			selectedIndex = 6;
			setActionBarTitleRes(R.string.menu_notifications);
			break;
		case 16: // logout
			UiHelper.logout(HomeActivity.this, false);
			return;
		default:
			fragment = new HomeFragment();
			break;
		}
		// Called a second time because the first call used the raw position, which for most cases
		// differs from the drawer index, e.g. position 5 versus item 5 matches, but position 21
		// must show item 3.
		selectDrawerItem(selectedIndex);
		showContentFragment(fragment);
		// The close is delayed so the drawer close runs 400 ms after the new fragment was handed
		// to showContentFragment.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				drawerLayout.closeDrawer(leftDrawerView);
			}
		}, 400);
	}

	/**
	 * Maps a drawer view id to a position and logs a tracking event. Ids that match none leave the
	 * position at 0, so an unknown view opens home. The values match openPositionWithIntent, e.g.
	 * blog is 19 and leave is 16, not drawer indices.
	 */
	public void onClickLeftDrawerItem(View v) {
		int selectedIndex = 0;
		if (v.getId() == R.id.leftdrawer_home) {
			selectedIndex = 0;
			QuatschaApp.trackEvent("leftdrawer", "click_home", "", 0L);
		}
		if (v.getId() == R.id.leftdrawer_users) {
			selectedIndex = 1;
			QuatschaApp.trackEvent("leftdrawer", "click_user", "", 0L);
		}
		if (v.getId() == R.id.leftdrawer_chat) {
			selectedIndex = 2;
			QuatschaApp.trackEvent("leftdrawer", "click_chat", "", 0L);
		}
		if (v.getId() == R.id.leftdrawer_media) {
			selectedIndex = 4;
			QuatschaApp.trackEvent("leftdrawer", "click_media", "", 0L);
		}
		if (v.getId() == R.id.leftdrawer_messages) {
			selectedIndex = 5;
			QuatschaApp.trackEvent("leftdrawer", "click_messages", "", 0L);
		}
		if (v.getId() == R.id.leftdrawer_notifications) {
			selectedIndex = 6;
			QuatschaApp.trackEvent("leftdrawer", "click_news", "", 0L);
		}
		if (v.getId() == R.id.leftdrawer_blog) {
			selectedIndex = 19;
			QuatschaApp.trackEvent("leftdrawer", "click_blog", "", 0L);
		}
		if (v.getId() == R.id.leftdrawer_help){
			selectedIndex = 20;
			QuatschaApp.trackEvent("leftdrawer", "click_help", "", 0L);
		}
		if (v.getId() == R.id.leftdrawer_settings) {
			selectedIndex = 8;
			QuatschaApp.trackEvent("leftdrawer", "click_settings", "", 0L);
		}
		if (v.getId() == R.id.leftdrawer_leave) {
			selectedIndex = 16;
			QuatschaApp.trackEvent("leftdrawer", "click_leave", "", 0L);
		}
		if (v.getId() == R.id.leftdrawer_activity) {
			selectedIndex = 21;
			QuatschaApp.trackEvent("leftdrawer", "click_activity", "", 0L);
		}
		openPosition(selectedIndex);
	}

	/**
	 * Fills the drawer header from the logged-in profile, or shows a fallback label when there is
	 * none. With a photo id above zero both the background and the avatar are loaded from the
	 * server. Without one, a stored picture URL from preferences is tried, then a pending upload's
	 * thumbnail, then the default profile image.
	 */
	@SuppressWarnings("deprecation")
	private void updateProfileView() {
		TextView profileName = (TextView) leftDrawerView
				.findViewById(R.id.leftdrawer_profile_text);

		Profile ownProfile = SessionManager.getInstance().getUser();

		if (ownProfile != null) {
			profileName.setText(ownProfile.getNickname());

			final QuatschaImageView profileImage = (QuatschaImageView) leftDrawerView
					.findViewById(R.id.leftdrawer_profile_img);
			final QuatschaImageView background = (QuatschaImageView) leftDrawerView
					.findViewById(R.id.leftdrawer_profile_bg);
			if (ownProfile.getPhotoId() > 0) {
				background.setThreadHandler(handler);
				profileImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

				background.loadImage(ownProfile.getPhotoId(),
						MultimediaContentType.ProfileImage,
						ownProfile.getUserId(), false, 2);

				profileImage.setThreadHandler(handler);
				profileImage.setInitialHeight(UiHelper.dpToPx(64));
				profileImage.setInitialWidth(UiHelper.dpToPx(64));
				profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				UiHelper.setProfileImage(ownProfile, profileImage, 1);
			} else {
				// An empty string default means the BitmapLoader path runs only when a URL was
				// stored under "ppu".
				String imageUrl = AppConfig.getPrefs().getString("ppu", "");
				if (!TextUtils.isEmpty(imageUrl)){
					BitmapLoader bh = new BitmapLoader(imageUrl, new BitmapLoader.OnBitmapLoadedListener() {

						@Override
						public void onBitmapLoaded(Bitmap bitmap) {
							if (bitmap != null) {
								try {
									profileImage.setImageBitmap(bitmap);
									background.setBackgroundColor(ContextCompat.getColor(
											HomeActivity.this, R.color.background));
								} catch (OutOfMemoryError e) {
									// Running out of memory while setting the bitmap is logged and
									// the header keeps its previous image instead of the activity
									// failing.
									System.gc();

									Logger.logError("", e);
								}
							}
						}
					});
					
				} else {
					background.setImageBitmap(null);
					background.setBackgroundColor(ContextCompat.getColor(this,
							R.color.background));

					ContentObject contentObject = SessionManager
							.getInstance().getPendingUpload();
					// A pending upload, when present, is shown as the avatar until a photo id
					// exists, sized to the pmdetail image dimension.
					if (contentObject != null) {
						if (profileImageLoader == null)
							profileImageLoader = new ThumbnailLoader();

						profileImageLoader.loadInto(contentObject, profileImage,
								getResources().getDimensionPixelSize(
										R.dimen.pmdetail_image_size), false);
					} else {
						profileImage.setThreadHandler(handler);
						profileImage.setInitialHeight(UiHelper.dpToPx(64));
						profileImage.setInitialWidth(UiHelper.dpToPx(64));
						UiHelper.setProfileImage(ownProfile, profileImage, 1);
					}
				}
			}
		} else {
			profileName.setText(R.string.slidingmenu_profile);
		}
	}

	/**
	 * Pushes the unread news and pending message counts onto their drawer items, and when news is
	 * above zero draws a red badge with the count onto the toolbar's menu icon; otherwise the
	 * plain icon is restored. The message count only appears on its drawer item, never on the
	 * toolbar badge.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void updateNotificationCounter() {
		super.updateNotificationCounter();
		LinearLayout linearLayout = (LinearLayout) leftDrawerView
				.findViewById(R.id.leftdrawer_linearlayout);

		int newsCount = NewsManager.getInstance().unreadCount.get();
		LeftDrawerItemView newsView = (LeftDrawerItemView) linearLayout
				.findViewById(R.id.leftdrawer_notifications);
		newsView.setCounter(newsCount);

		LeftDrawerItemView messageView = (LeftDrawerItemView) linearLayout
				.findViewById(R.id.leftdrawer_messages);
		messageView.setCounter(MessageSyncManager.getInstance().pendingCount.get());

		if (newsCount > 0) {
			Resources resources = getResources();
			BitmapDrawable bmp = (BitmapDrawable) ContextCompat.getDrawable(
					this, R.drawable.ic_menu_black_24dp);
			if (bmp != null) {
				int radius = resources
						.getDimensionPixelSize(R.dimen.newscounter_radius);
				int padding = resources
						.getDimensionPixelSize(R.dimen.newscounter_extraspace);
				Bitmap icon = bmp.getBitmap();

				// The new bitmap is the icon plus padding in both directions, leaving room at the
				// bottom right for the badge circle, centred one radius in from that corner.
				Bitmap bmResult = Bitmap.createBitmap(icon.getWidth() + padding,
						icon.getHeight() + padding, icon.getConfig());
				Canvas canvas = new Canvas(bmResult);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setStrokeWidth(1);
				paint.setStyle(Paint.Style.FILL);

				paint.setColor(Color.rgb(254, 0, 1));

				canvas.drawBitmap(icon, 0, 0, paint);

				canvas.drawCircle(bmResult.getWidth() - radius,
						bmResult.getHeight() - radius, radius, paint);

				Paint textPaint = new Paint();

				textPaint.setColor(Color.rgb(255, 255, 255));

				textPaint.setTextSize(resources
						.getDimensionPixelSize(R.dimen.newscounter_textsize));

				// Only the drawn text is capped; the drawer item already received the full count.
				// For example 150 unread shows "99" on the badge.
				if (newsCount > 99) {
					newsCount = 99;
				}

				String text = "" + newsCount;
				// The text is placed a fixed width and height in from the bottom-right corner;
				// counts above 9 use the wider two-digit offset so both digits fit inside the
				// circle.
				canvas.drawText(text, bmResult.getWidth()
						- resources
								.getDimensionPixelSize(newsCount > 9 ? R.dimen.newscounter_textwidth_2
										: R.dimen.newscounter_textwidth),
						bmResult.getHeight()
								- resources
										.getDimensionPixelSize(R.dimen.newscounter_textheight),
						textPaint);

				BitmapDrawable bnew = new BitmapDrawable(resources,
						bmResult);
				toolbar.setNavigationIcon(bnew);
			} else {
				toolbar.setNavigationIcon(R.drawable.ic_menu_black_24dp);
			}
		} else {
			toolbar.setNavigationIcon(R.drawable.ic_menu_black_24dp);
		}
	}
	
	/**
	 * Back is handled in layers: close the left drawer, else the right drawer, else return to
	 * home, and only on home ask whether to log out. Returning true for back means the activity is
	 * never finished by the default handler from here.
	 */
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	  if (keyCode == KeyEvent.KEYCODE_BACK){
		  if (drawerLayout.isDrawerOpen(leftDrawerView)){
			  drawerLayout.closeDrawer(leftDrawerView);
		  } else if (rightDrawerView != null && drawerLayout.isDrawerOpen(rightDrawerView)){
			  drawerLayout.closeDrawer(rightDrawerView);
		  } else {
			  Fragment fragment = getContentFragment();
			  if (!(fragment instanceof HomeFragment)){
				  openPosition(0);
			  } else {
				  new ConfirmDialogFragment.ConfirmDialogBuilder()
				  	.setTitleRes(R.string.leave_chat_header)
				  	.setMessageRes(R.string.leave_chat_msg)
				  	.setNegativeRes(R.string.leave_chat_neg_btn)
				  	.setPositiveRes(R.string.leave_chat_pos_btn)
				  	.setPositiveListener(new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UiHelper.logout(HomeActivity.this, false);
						}
					})
				  .show(getSupportFragmentManager(), "logout");
			  }
		  }
		  return true;
	  }
	  return super.onKeyDown(keyCode, event);
	 }
	
	/**
	 * Only a "a.c.homepos" extra is acted on when the activity is already running; SID, GID and
	 * the other flags are read in onCreate alone.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			int tmp = intent.getIntExtra("a.c.homepos", -1);
			if (tmp != -1) {
				openPositionWithIntent(tmp, intent);
			}		
		}
	}

	/**
	 * Exceptions from restoring the superclass state are logged and ignored so the position below
	 * is still replayed.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception ex) {
			Logger.logError("onrestore", ex);
		}

		int d = savedInstanceState.getInt("a.c.homepos", -1);
		if (d != -1)
			openPosition(d);
		else
			openPosition(0);
	}

	/**
	 * The drawer header is refreshed on every resume, and the drawer is opened once after 3
	 * seconds when AppConfig asks for it, after which the flag is cleared.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		updateProfileView();

		if (AppConfig.shouldShowMenu()) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					drawerLayout.openDrawer(leftDrawerView);
				}
			}, 3000);
			AppConfig.setShowMenu(false);
		}
		// A privacy dialog recreated by the fragment manager does not carry the listener set when
		// it was first shown, so the same accept and close handling is attached again here.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("privacy");
		if (fragment != null){
			PrivacyDialogFragment privacyDF = (PrivacyDialogFragment) fragment;
			privacyDF.setListener(new PrivacyDialogFragment.PrivacyListener() {
				
				@Override
				public void onConsentsAccepted(ArrayList<ConsentItem> consentItems) {
					QuatschaApp.getConnectionManager().sendRequest(new PrivacySettingsRequest(consentItems, controller, controller.newTimedRequestId()));
					AppConfig.privacyData = null;
					QuatschaApp.trackEvent("home", "privacy_accepted", "", 0L);
				}
				
				@Override
				public void onCloseRequested() {
					QuatschaApp.trackEvent("home", "privacy_closed", "", 0L);
					EventBus.getDefault().removeAllStickyEvents();
					UiHelper.logout(HomeActivity.this, true);
				}
			});
		}
	}

	/**
	 * The position is written before super so it is included when the bundle is saved.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putInt("a.c.homepos", currentPosition);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * When the connection is running after a reconnect, an upload request built with two null
	 * arguments is sent.
	 */
	public void onEvent(ReconnectEvent event) {
		if (QuatschaApp.getConnectionManager().isRunning()) {
			FileUploadRequest r = new FileUploadRequest(null, null);
			QuatschaApp.getConnectionManager().sendRequest(r);
		}
	}

	/**
	 * On a successful session only: refresh the header, re-register for push if the stored sender
	 * id changed, remove the sticky event after a delay, toggle the blog entry, and show the
	 * consent dialog if consent data is waiting. A failed session does nothing beyond the
	 * superclass handling.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onEventMainThread(SessionEvent event) {
		super.onEventMainThread(event);
		if (!event.failed) {
			updateProfileView();
			try {
				// A non-empty stored sender id that differs from the current one replaces it and
				// triggers registration; any exception in this block is swallowed so the steps
				// after it still run.
				String id = AppConfig.getPrefs().getString(
						"gcmsid", null);
				if (!TextUtils.isEmpty(id)
						&& !AppConfig.gcmSenderId.equals(id)) {
					AppConfig.gcmSenderId = id;
					ActionCommands.registerGcmIfNeeded(HomeActivity.this);
				}
			} catch (Exception ex) {

			}
			// This thread waits ten seconds, then removes the sticky SessionEvent. An
			// interruption only cuts the wait short, and exceptions from the call are ignored.
			new Thread("removeLoginEvent") {

				@Override
				public void run() {
					try {
						synchronized (this) {
							wait(10000);
						}
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
					try {
						EventBus.getDefault().removeStickyEvent(
								SessionEvent.class);
					}

					catch (Exception ex) {

					}
				};
			}.start();

			// The blog entry is visible exactly when AppConfig.sessionKey is non-empty, the same
			// condition position 19 checks before opening it.
			if (leftDrawerView != null) {
				View blog = leftDrawerView
						.findViewById(R.id.leftdrawer_blog);
				if (AppConfig.sessionKey != null
						&& !AppConfig.sessionKey.isEmpty()) {
					blog.setVisibility(View.VISIBLE);
				} else
					blog.setVisibility(View.GONE);
			}
			// The "privacy" tag check stops a second dialog when one is already showing. Accepting
			// sends the consents and clears AppConfig.privacyData, so later session events skip
			// this; closing drops all sticky events and logs out.
			if (AppConfig.privacyData != null){
				if (getSupportFragmentManager().findFragmentByTag("privacy") == null){
					QuatschaApp.trackEvent("home", "privacy_showed", "", 0L);
					PrivacyDialogFragment privacyDF = PrivacyDialogFragment.newInstance(AppConfig.privacyData);
					privacyDF.setListener(new PrivacyDialogFragment.PrivacyListener() {
						
						@Override
						public void onConsentsAccepted(ArrayList<ConsentItem> consentItems) {
							QuatschaApp.getConnectionManager().sendRequest(new PrivacySettingsRequest(consentItems, controller, controller.newTimedRequestId()));
							AppConfig.privacyData = null;
							QuatschaApp.trackEvent("home", "privacy_accepted", "", 0L);
						}
						
						@Override
						public void onCloseRequested() {
							EventBus.getDefault().removeAllStickyEvents();
							UiHelper.logout(HomeActivity.this, true);
							QuatschaApp.trackEvent("home", "privacy_closed", "", 0L);
						}
					});
					privacyDF.show(getSupportFragmentManager(), "privacy");
				}
			}
		}
	}

	/**
	 * Clearing and dropping the loader here means updateProfileView creates a fresh one on the
	 * next start if a pending upload is shown.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (profileImageLoader != null){
			try {
				profileImageLoader.clearCache();
			} catch (Exception ex){
				
			}
			profileImageLoader = null;
		}
	}

	public void onEventMainThread(ProfileChangedEvent event) {
		updateProfileView();
	}

	/**
	 * At most one pending action runs per event, tested in this order: message thread tab, private
	 * message, group, news, notification settings, external image. Each is cleared once used, so a
	 * later event moves on to the next one still set.
	 */
	public void onEventMainThread(PendingActionEvent event) {
		if (openMessageThread) {
			openMessageThread = false;
			UiHelper.openHomeTopTab(HomeActivity.this);
		} else if (sessionId > 0) {
			UiHelper.openPrivateMessage(this, sessionId, false, false, null);
			sessionId = -1;
		} else if (groupId > 0) {
			UiHelper.openGroup(this, groupId);
			groupId = 0;
		} else if (openNews) {
			openNews = false;
			UiHelper.openHomeMainTab(HomeActivity.this);
		} else if (openMessageNoSetting) {
			openMessageNoSetting = false;
			// The settings subpage is 4 when the image flag is set and 3 otherwise; the image flag
			// is cleared with it.
			UiHelper.openSettingsSubpage(this, imageMessage ? 4 : 3);
			imageMessage = false;
		} else if (externalImageUri != null){
			try {
			ArrayList<ContentObject> list = new ArrayList<ContentObject>(1);
			ContentObject item = MediaCapture.createContentObject(this, externalImageUri);
			item.contentType = 2;
			item.isLocal = true;
			list.add(item);
			UiHelper.openUploadDetail(HomeActivity.this, list, null);
			} catch (Exception ex){
				Logger.logError("externalImageData", ex);
			}
			externalImageUri = null;
		}
		// Runs after the pending-action chain regardless of which branch, if any, was taken.
		if (!startupDone) {
			startupDone = true;
			ServerActions.sendInviteData();
		}
	}
}
