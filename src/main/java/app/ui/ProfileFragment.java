/*
 * Shows one user's profile as a picture pager above three tabs, whose row sticks once the page is
 * scrolled past scrollLimit. Data comes in through onResponse: a profile response sets user,
 * refreshes the menu and summary and requests the picture list. The picture response fills
 * picsAdapter or, if LayoutSetup has not built it yet, waits in pendingPictures. onResume requests
 * the profile for the id in the arguments, and setUser rewrites that argument so later resumes
 * load the newly selected user. onStart and onStop pair the EventBus registration with the pager
 * listeners, and onStop also detaches the picture adapter.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.entities.SortFilter;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.views.BulbView;
import at.meldalin.quatscha.views.ObservableScrollView;
import at.meldalin.quatscha.views.ProfileTabView;
import at.meldalin.quatscha.views.TouchViewPager;
import at.meldalin.quatscha.views.UserProfileShortView;
import at.meldalin.quatscha.views.WrapContentHeightViewPager;

import app.adapters.ImagePagerAdapter;
import app.base.BaseActivity;
import app.billing.ActionCommands;
import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.MembershipGift;
import app.billing.RequestSender;
import app.billing.SessionManager;
import androidx.core.content.ContextCompat;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.SymbolDescriptionDialogFragment;
import app.events.AvatarUpdateEvent;
import app.events.ProfileLoadEvent;
import app.events.ProfileReloadEvent;
import app.events.ProfileUpdatedEvent;
import app.events.TabScrollEvent;
import app.events.UserSelectedEvent;
import app.base.BaseFragment;
import app.model.ItemList;
import app.model.BillingHelper;
import app.request.ModeRequest;
import app.request.PlaceListRequest;
import app.request.ProfileRequest;
import app.util.ChatDialogs;
import app.util.OnScrollChangedListener;
import app.util.ReportParams;
import app.util.UiHelper;
import network.ResponseEvent;

public class ProfileFragment extends BaseFragment {

    /**
     * Read from the "a.c.user_id" argument, with -1 when it is absent, and read again on every
     * resume. Profile and picture responses and reload events for any other id are ignored.
     */
    int userId;
    /**
     * Null until a matching profile response or a UserSelectedEvent arrives, so handlers that act
     * on the viewed user check it first.
     */
    Profile user;

    private View stickyView;
    private View summaryStickyView;
    private TextView piccount;
    /**
     * Pixel height of the picture pager and the scroll offset at which the tab row sticks.
     * LayoutSetup writes it, and it is 0 before that runs.
     */
    int scrollLimit;
    WrapContentHeightViewPager tabPager;
    private ProfileTabView infoTab;
    private ProfileTabView usertypeTab;
    private ProfileTabView photoTab;
    TouchViewPager picsPager;
    ImagePagerAdapter picsAdapter;
    /**
     * Holds a picture list received before picsAdapter exists; LayoutSetup applies it and clears
     * it.
     */
    ItemList pendingPictures;
    /**
     * Index of the picture on screen, kept by a page listener that stays attached. The picture
     * block and report actions read it.
     */
    private int currentPic = 0;
    private ImageView batchIcon;
    private ImageView premiumBatchIcon;
    private View pmContainer;
    private View membershipGiftContainer;

    private View piccountContainer;

    private TouchViewPager.OnSwipeListener pageTouchListener;
    private ViewPager.OnPageChangeListener tabPageListener;
    private ViewPager.OnPageChangeListener picsPageListener;

    /**
     * Per-tab scroll offsets, indexed 0 to 2 like the tabs and filled by TabScrollEvent.
     * restoreTabScroll caps the page scroll at the entry for currentTab.
     */
    private int[] tabScrollPositions = new int[3];
    private int currentTab = 0;

    /**
     * The listener is handed to both pagers in onCreateView, so it must be set before the view is
     * created to reach them.
     */
    public void setPageSwipeListener(TouchViewPager.OnSwipeListener l) {
        pageTouchListener = l;
    }

    /**
     * Serves both the options menu and the popup built in setupActionButtons. Each user action
     * does nothing while user is null, but the item still counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_profile_addalbum) {
            UiHelper.openUgcAlbumManage(getActivity());

        } else if (item.getItemId() == R.id.menu_profile_block_on) {
            if (user != null) {
                ChatDialogs.showBlockDialog(getFragmentManager(), user);
            }
            return true;

        } else if (item.getItemId() == R.id.menu_profile_block_off) {
            if (user != null) {
                ActionCommands.unblockUser(user);
            }
            return true;

        } else if (item.getItemId() == R.id.menu_profile_report) {
            if (user != null) {
                ReportParams rp = new ReportParams().setTitle(getResources()
                        .getString(R.string.cmd_report_popup)
                        + " " + user.getNickname())
                        .setMessage(getResources()
                                .getString(R.string.usermenu_report))
                        .setPriority(user.getUserId()).setCancelable(true);
                ChatDialogs.showReportDialog(rp, getActivity());
            }
            return true;

        } else if (item.getItemId() == R.id.menu_profile_block_profimg) {
            if (user != null) {
                // Picture actions need a loaded list and a currentPic inside it. With no source,
                // or with an index past the end, nothing is sent.
                ItemList items = picsAdapter.getSource();
                if (items != null && currentPic < items.getItemCount()) {
                    int level = items.getItemLevel(currentPic);
                    QuatschaApp.getConnectionManager().sendRequest(
                            new ModeRequest(level, true, connectionHelper,
                                    connectionHelper.newTimedRequestId()));
                }
            }
            return true;

        } else if (item.getItemId() == R.id.menu_profile_report_profimg) {
            if (user != null) {
                ItemList items = picsAdapter.getSource();
                if (items != null && currentPic < items.getItemCount()) {
                    int level = items.getItemLevel(currentPic);
                    MediaItem cmi = items.getItem(currentPic);
                    // The report title joins the current item's level and description, and the
                    // dismissible flag follows whether the item is approved.
                    String text = getResources().getString(R.string.cmd_report_popup) + " LiveContent " + cmi.getLevel() + " - " + cmi.getDescription();
                    ReportParams p = new ReportParams().setCancelable(false)
                            .setDismissible(cmi.isApproved()).setTitle(text)
                            .setMessage(getResources().getString(R.string.manageimage_notifypic))
                            .setPriority(cmi.getMediaId()).setFlags(cmi.getLevel());
                    ChatDialogs.showReportDialog(p, getActivity());
                }
            }

        } else if (item.getItemId() == R.id.menu_profile_kick) {
            if (user != null) {
                ActionCommands.kickUser(user);
            }
            return true;

        } else if (item.getItemId() == R.id.menu_profile_gag) {
            if (user != null) {
                ActionCommands.gagUser(user, getActivity());
            }
            return true;

        } else if (item.getItemId() == R.id.menu_profile_ungag) {
            if (user != null) {
                ActionCommands.ungagUser(user);
            }
            return true;

        } else if (item.getItemId() == R.id.menu_profile_quiet) {
            if (user != null) {
                ActionCommands.quietUser(user, getActivity());
            }
            return true;

        } else if (item.getItemId() == R.id.menu_profile_unquiet) {
            if (user != null) {
                ActionCommands.unquietUser(user);
            }
            return true;
        }

        // Items without their own return also reach the base class here, including addalbum and
        // the picture report.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // With no user loaded, the menu keeps the visibility it was inflated with.
        if (user != null) {
            // Exactly one of the block on and block off items is shown, chosen by the user's
            // isFavorite flag.
            if (user.isFavorite()) {
                menu.findItem(R.id.menu_profile_block_off).setVisible(true);
                menu.findItem(R.id.menu_profile_block_on).setVisible(false);
            } else {
                menu.findItem(R.id.menu_profile_block_off).setVisible(false);
                menu.findItem(R.id.menu_profile_block_on).setVisible(true);
            }

            // The picture block and report items are switched on only for a profile with a photo
            // id above zero that is not the signed-in user's.
            if (user.getPhotoId() > 0 && SessionManager.getInstance().getUser() != null
                    && user.getUserId() != SessionManager.getInstance().getUser().getUserId()) {
                menu.findItem(R.id.menu_profile_block_profimg).setVisible(true);
                menu.findItem(R.id.menu_profile_report_profimg).setVisible(true);
            }

            // On one's own profile, the add album item shows only while tab index 2 is current;
            // selectPhotoTab refreshes the menu so this is applied.
            if (user.getUserId() == SessionManager.getInstance().getUserId()) {
                if (currentTab == 2) {
                    menu.findItem(R.id.menu_profile_addalbum).setVisible(true);
                } else {
                    menu.findItem(R.id.menu_profile_addalbum).setVisible(false);
                }
            }

            if (SessionManager.getInstance().getUser() != null) {
                // The moderation items are revealed when the session user's isAdmin or isVip is
                // true. Other sessions keep the inflated visibility.
                if (SessionManager.getInstance().getUser().isAdmin() || SessionManager.getInstance().getUser().isVip()) {
                    menu.findItem(R.id.menu_profile_kick).setVisible(true);
                    menu.findItem(R.id.menu_profile_gag).setVisible(true);
                    menu.findItem(R.id.menu_profile_ungag).setVisible(true);
                    menu.findItem(R.id.menu_profile_quiet).setVisible(true);
                    menu.findItem(R.id.menu_profile_unquiet).setVisible(true);
                }
            }
        }
    }

    @Override
    public void onResponse(ResponseEvent ev) {
        super.onResponse(ev);
        // A failure is reported once here. Each branch below checks isFailed again, so a failed
        // response changes no state.
        if (ev.isFailed()) {
            UiHelper.showResponseError(ev, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
        }
        if (ev.getRequest() instanceof ProfileRequest) {
            if (!ev.isFailed()) {
                Profile updatedUser = (Profile) ev.getData();
                // Responses for a different id are dropped, such as one still in flight after
                // setUser switched users.
                if (updatedUser.getUserId() == userId) {
                    user = updatedUser;
                    refreshOptionsMenu();
                    requestProfileRefresh();
                    refreshSummary();
                }
            }
        } else if (ev.getRequest() instanceof PlaceListRequest) {
            if (!ev.isFailed()) {
                try {
                    pendingPictures = (ItemList) ev.getData();
                    // Lists whose owner is another user are not applied here. If the adapter is
                    // not built yet, the list stays in pendingPictures for LayoutSetup, and
                    // updatePicCount(1) then does nothing.
                    if (pendingPictures.newsItem.getOwnerUserId() == userId) {
                        if (picsAdapter != null) {
                            if (pendingPictures.getItemCount() == 0) {
                                picsAdapter.setProfile(user);
                            } else {
                                picsAdapter.setSource(pendingPictures);
                            }
                            pendingPictures = null;
                        }
                        updatePicCount(1);
                    }
                } catch (Exception ex) {
                    // Any exception while applying the list is logged and not rethrown.
                    Logger.logError("", ex);
                }
            }
        } else if (ev.getRequest() instanceof ModeRequest) {
            if (!ev.isFailed()) {
                ModeRequest md_response = (ModeRequest) ev.getRequest();
                // If the acknowledged ModeRequest carried enabled true and a mode equal to the
                // profile's photo id, photoId becomes 0. onPrepareOptionsMenu then no longer
                // switches the picture items on. The picture list is then fetched again.
                if (md_response.mode == user.getPhotoId() && md_response.enabled) {
                    user.setPhotoId(0);
                }
                requestProfileRefresh();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps user, userId and the adapters across configuration changes
        // while the view itself is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile, container, false);
        stickyView = root.findViewById(R.id.profile_sticky);
        summaryStickyView = root.findViewById(R.id.profile_summarysticky);
        // Both arguments default to -1 when missing; a tab of -1 means no tab is opened on start.
        userId = getArguments().getInt("a.c.user_id", -1);
        final int openTab = getArguments().getInt("a.c.openproftab", -1);

        // Must follow the stickyView lookup and the userId read, because it finds its buttons in
        // stickyView and compares userId with the session user.
        setupActionButtons();

        piccountContainer = stickyView.findViewById(R.id.profile_piccount_container);
        piccount = stickyView.findViewById(R.id.profile_piccount);
        final ObservableScrollView scrollView = root.findViewById(R.id.profile_scrollview);
        infoTab = root.findViewById(R.id.profiletab_info);
        infoTab.setSelected(true);
        usertypeTab = root.findViewById(R.id.profiletab_usertype);
        usertypeTab.setSelected(false);
        photoTab = root.findViewById(R.id.profiletab_photo);
        photoTab.setSelected(false);
        batchIcon = root.findViewById(R.id.profile_batch);
        premiumBatchIcon = root.findViewById(R.id.profile_premium_batch);
        pmContainer = root.findViewById(R.id.profile_pmcontainer);

        // Server modes 1 to 4 pick the label of the second tab; any other mode keeps the layout's
        // text.
        switch (SessionManager.getInstance().getServerMode()) {
            case 1:
                usertypeTab.setText(R.string.profiletab_usertypeQ);
                break;
            case 2:
                usertypeTab.setText(R.string.profiletab_usertypeF);
                break;
            case 3:
            case 4:
                usertypeTab.setText(R.string.profiletab_usertype);
                break;
        }

        setupTabTouchListeners(scrollView);

        picsPager = root.findViewById(R.id.profile_pics);
        // Reset because the instance is retained, while a recreated pager starts again at page 0.
        currentPic = 0;
        picsPager.setOnClickListener(albumClickListener);
        // This listener is never removed, unlike picsPageListener, so currentPic stays in step
        // with the pager across stop and start.
        picsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                currentPic = pos;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // Posting defers LayoutSetup until the view is attached, when the window's visible frame
        // can be measured. scrollLimit, picsAdapter and the tab pager adapter do not exist before
        // it runs.
        picsPager.post(new LayoutSetup(this, openTab, scrollView));
        picsPager.setSwipeListener(pageTouchListener, getActivity());
        // Kept in a field so onStart and onStop can add and remove it. It turns the zero-based
        // page index into the one-based counter.
        picsPageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                updatePicCount(pos + 1);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        };

        tabPager = root.findViewById(R.id.profile_tabpager);
        // A limit of 3 keeps all three tab pages alive while another one is shown.
        tabPager.setOffscreenPageLimit(3);
        tabPager.setSwipeListener(pageTouchListener, getActivity());
        tabPageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                switch (pos) {
                    case 0:
                        selectInfoTab();
                        break;
                    case 1:
                        selectUsertypeTab();
                        break;
                    case 2:
                        selectPhotoTab();
                        break;
                }
                // After a tab change, the page scroll is capped at the stored offset of the newly
                // current tab.
                restoreTabScroll(scrollView, scrollView.getScrollY());
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        };

        scrollView.setScrollViewListener(new OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                // The sticky header follows the scroll only up to scrollLimit. At y 2000 with
                // scrollLimit 1536, it stays scrolled by 1536, which pins the tab row.
                stickyView.scrollTo(0, y > scrollLimit ? scrollLimit : y);
                restoreTabScroll(scrollView, y);
            }
        });

        return root;
    }

    private final View.OnClickListener albumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Opens the content list at the current page only when the adapter has a non-empty
            // source.
            if (picsAdapter.getSource() != null && picsAdapter.getSource().getItemCount() > 0) {
                UiHelper.openUgcContentList(
                        getActivity(),
                        picsAdapter.getSource(),
                        getString(R.string.albumname_private),
                        picsPager.getCurrentItem());
            }
        }
    };

    /**
     * Pulls the scroll back to the current tab's stored offset once it reaches or passes it. With
     * an offset of 2000, y 2100 is set to 2000, while y 1900 is left alone.
     */
    private void restoreTabScroll(ObservableScrollView scrollView, int scrollY) {
        if (scrollY >= tabScrollPositions[currentTab]) {
            scrollView.scrollTo(0, tabScrollPositions[currentTab]);
        }
    }

    private void updatePokeButton() {
        final ImageView poke = stickyView.findViewById(R.id.profile_poke);
        final BulbView pokeBulb = stickyView.findViewById(R.id.profile_pokebulb);
        final TextView pokeText = stickyView.findViewById(R.id.profile_poketext);
        final View pokeIgnore = stickyView.findViewById(R.id.profile_pokeignore);
        // Acts only when the poke button exists and is not gone; setupActionButtons makes it
        // visible in server modes 3 and 4 for other users.
        if (poke != null && poke.getVisibility() != View.GONE) {
            // Both isPinned and isRecommended give the dark red circle, pinned alone gives the
            // yellow one, and otherwise the circle is green.
            if (user.isPinned() && user.isRecommended()) {
                poke.setBackgroundResource(R.drawable.nd_circle_darkred);
                poke.setImageResource(R.drawable.ic_action_scharfer_treffer);
            } else if (user.isPinned()) {
                poke.setBackgroundResource(R.drawable.nd_circle_yellow);
                poke.setImageResource(R.drawable.ic_action_scharf);
            } else {
                poke.setBackgroundResource(R.drawable.nd_circle_green);
                poke.setImageResource(R.drawable.ic_action_scharf);
            }
            poke.setPadding(UiHelper.dpToPx(20), UiHelper.dpToPx(20), UiHelper.dpToPx(20), UiHelper.dpToPx(20));

            // Posted so the poke button has been laid out and getGlobalVisibleRect returns its
            // position on screen.
            poke.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    Rect offsetViewBounds = new Rect();
                    poke.getGlobalVisibleRect(offsetViewBounds);
                    int center = offsetViewBounds.centerX();
                    int screenWidth = UiHelper.getDisplayWidth(getActivity());
                    int bulbWidth = screenWidth / 3;
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pokeBulb.getLayoutParams();
                    lp.width = bulbWidth;
                    // Centres the bulb over the poke button inside a parent as wide as the
                    // display. With width 1080, centre 900 and bulb width 360, rightMargin is 1080
                    // - 900 - 180 = 0, so the bulb spans 720 to 1080.
                    lp.rightMargin = screenWidth - center - bulbWidth / 2;
                    pokeBulb.setLayoutParams(lp);
                    // The bulb starts hidden and is shown below only while a hint counter allows
                    // it.
                    pokeBulb.setVisibility(View.GONE);

                    if (pokeText != null) {
                        if (user.isPinned() && user.isRecommended()) {
                            // Eigener scharfer Treffer
                            pokeText.setVisibility(View.VISIBLE);
                            pokeText.setText(R.string.profile_pokematch);
                            pokeText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkred_lesstransparent));
                            pokeIgnore.setVisibility(View.GONE);
                            // Each stored counter lets its hint show on at most four binds, at
                            // counts 0 through 3, and is incremented each time the hint shows.
                            int showHint = AppConfig.getPrefs().getInt("SPMAB", 0);
                            if (showHint < 4) {
                                pokeBulb.setVisibility(View.VISIBLE);
                                pokeBulb.setText(getString(R.string.profile_pokematchhint, user.getNickname()));
                                AppConfig.setIntPref("SPMAB", showHint + 1);
                            }
                        } else if (user.isRecommended()) {
                            // PokeMe! Info
                            pokeText.setVisibility(View.VISIBLE);
                            pokeText.setText(R.string.profile_pokeme);
                            pokeText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.yellow_lesstransparent));
                            // Only this case shows the ignore button, which setupActionButtons
                            // wires to ignorePoke.
                            pokeIgnore.setVisibility(View.VISIBLE);
                            int showHint = AppConfig.getPrefs().getInt("SPMEB", 0);
                            if (showHint < 4) {
                                pokeBulb.setVisibility(View.VISIBLE);
                                pokeBulb.setText(getString(R.string.profile_pokemehint, user.getNickname()));
                                AppConfig.setIntPref("SPMEB", showHint + 1);
                            }
                        } else {
                            pokeText.setVisibility(View.GONE);
                            pokeIgnore.setVisibility(View.GONE);
                        }
                        pokeBulb.invalidate();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Clears the adapter's source so the adapter no longer holds the picture list.
        super.onDestroy();
        if (picsAdapter != null) {
            picsAdapter.setSource(null);
        }
    }

    /**
     * EventBus delivers this on a background thread. It answers a reload request for this user by
     * posting the loaded profile, and posts nothing while none is loaded.
     */
    public void onEventBackgroundThread(ProfileReloadEvent event) {
        if (event.userId == userId) {
            if (user != null) {
                de.greenrobot.event.EventBus.getDefault().post(new ProfileUpdatedEvent(userId, user));
            }
        }
    }

    /**
     * Applies the avatar change to the loaded profile and rebinds the summary; it is ignored
     * before a profile exists.
     */
    public void onEventMainThread(AvatarUpdateEvent event) {
        if (user != null) {
            event.applyTo(user);
            refreshSummary();
        }
    }

    /**
     * Each of the three select methods marks exactly one tab, sets currentTab to its pager index
     * and refreshes the menu so the add album item follows the tab.
     */
    private void selectInfoTab() {
        infoTab.setSelected(true);
        usertypeTab.setSelected(false);
        photoTab.setSelected(false);
        currentTab = 0;
        refreshOptionsMenu();
    }

    private void selectPhotoTab() {
        infoTab.setSelected(false);
        usertypeTab.setSelected(false);
        photoTab.setSelected(true);
        currentTab = 2;
        refreshOptionsMenu();
    }

    private void selectUsertypeTab() {
        infoTab.setSelected(false);
        usertypeTab.setSelected(true);
        photoTab.setSelected(false);
        currentTab = 1;
        refreshOptionsMenu();
    }

    private void setupTabTouchListeners(final NestedScrollView scrollView) {
        infoTab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // When the page is scrolled less than half of scrollLimit, a tap scrolls down
                    // to scrollLimit and opens that tab. Scrolled further, tapping the already
                    // selected tab returns to the top. With scrollLimit 1536 the threshold is 768:
                    // at y 500 the page jumps to 1536, at y 1000 on the selected tab it goes back
                    // to 0, and on another tab only the pager changes.
                    if (scrollView.getScrollY() == 0 || scrollView.getScrollY() < scrollLimit / 2) {
                        scrollView.scrollTo(0, scrollLimit);
                    } else if (infoTab.isSelected()) {
                        scrollView.scrollTo(0, 0);
                        return true;
                    }
                    tabPager.setCurrentItem(0);
                }
                // Every touch is consumed, so only ACTION_UP acts and the tab view's own touch
                // handling never runs.
                return true;
            }
        });
        usertypeTab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (scrollView.getScrollY() == 0 || scrollView.getScrollY() < scrollLimit / 2) {
                        scrollView.scrollTo(0, scrollLimit);
                    } else if (usertypeTab.isSelected()) {
                        scrollView.scrollTo(0, 0);
                        return true;
                    }
                    tabPager.setCurrentItem(1);
                }
                return true;
            }
        });
        photoTab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (scrollView.getScrollY() == 0 || scrollView.getScrollY() < scrollLimit / 2) {
                        scrollView.scrollTo(0, scrollLimit);
                    } else if (photoTab.isSelected()) {
                        scrollView.scrollTo(0, 0);
                        return true;
                    }
                    tabPager.setCurrentItem(2);
                }
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the id again from the arguments, which setUser keeps updated, and requests the
        // profile on every resume.
        userId = getArguments().getInt("a.c.user_id", -1);
        requestUserData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reattaches what onStop removed: the counter listener, the adapter and the EventBus
        // registration.
        if (picsPager != null) {
            if (picsPageListener != null) {
                picsPager.addOnPageChangeListener(picsPageListener);
            }
            picsPager.setAdapter(picsAdapter);
        }
        de.greenrobot.event.EventBus.getDefault().register(this);
        if (tabPageListener != null && tabPager != null) {
            tabPager.addOnPageChangeListener(tabPageListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes onStart and also empties the adapter's source. onStart sets the adapter back but
        // not its source, which a later picture response supplies.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        if (picsPager != null) {
            if (picsPageListener != null) {
                picsPager.removeOnPageChangeListener(picsPageListener);
            }
            if (picsPager.getAdapter() != null) {
                picsPager.setAdapter(null);
            }
            picsPager.clearDisappearingChildren();
        }
        if (picsAdapter != null) {
            picsAdapter.setSource(null);
        }

        if (tabPager != null) {
            tabPager.clearDisappearingChildren();
        }
        if (tabPageListener != null && tabPager != null) {
            tabPager.removeOnPageChangeListener(tabPageListener);
        }
    }

    private void requestProfileRefresh() {
        // Needs a loaded user, since it reads the owner id from it.
        SortFilter cmd = new SortFilter(1);
        cmd.setOffset(-2);
        cmd.setOwnerUserId(user.getUserId());
        RequestSender.fetchPageOrCached(cmd, 100, connectionHelper,
                connectionHelper.newTimedRequestId());
    }

    private void requestUserData() {
        ActionCommands.requestProfile(userId, false, true, connectionHelper, connectionHelper.newTimedRequestId());
    }

    private void updatePicCount(int page) {
        if (picsAdapter != null) {
            int count = picsAdapter.getCount();
            // The counter shows only for two or more pictures. Page 2 of 5 reads "2/5", while a
            // single picture hides the container.
            if (count > 1) {
                piccountContainer.setVisibility(View.VISIBLE);
                piccount.setText(page + "/" + count);
            } else {
                piccountContainer.setVisibility(View.GONE);
            }
        }
    }

    private void setUser(Profile profile) {
        // Resets to the first picture and stores the id in the arguments so onResume reloads this
        // user. It then announces the load, rebinds with the given profile and requests fresh
        // data.
        picsPager.setCurrentItem(0);
        userId = profile.getUserId();
        getArguments().putInt("a.c.user_id", userId);
        user = profile;
        de.greenrobot.event.EventBus.getDefault().post(new ProfileLoadEvent(userId));
        refreshSummary();
        setupActionButtons();
        requestUserData();
    }

    private void setupActionButtons() {
        // Depends on userId already being set. On one's own profile, the message button becomes an
        // edit-profile button and the friend and mode-specific buttons are hidden.
        int myUserId = SessionManager.getInstance().getUserId();

        View addFriend = stickyView.findViewById(R.id.profile_addFriend);
        if (userId == myUserId) {
            addFriend.setVisibility(View.GONE);
        } else {
            addFriend.setVisibility(View.VISIBLE);
            addFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (user != null) {
                        // isVerified decides the direction: true removes the friend and false
                        // sends an add request. bindUserSummary shows the matching icon.
                        if (user.isVerified()) {
                            ActionCommands.removeFriend(user);
                        } else {
                            ActionCommands.addFriend(user, getActivity());
                        }
                    }
                }
            });
        }

        ImageView pm = stickyView.findViewById(R.id.profile_privatemessage);
        if (userId == myUserId) {
            pm.setImageResource(R.drawable.content_edit_overlay);
            pm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.openEditProfile(getActivity());
                }
            });
        } else {
            pm.setImageResource(R.drawable.ic_message_white_24dp);
            pm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userId > 0) {
                        UiHelper.openPrivateMessage(getActivity(), userId, false, false, null);
                    }
                }
            });
        }

        membershipGiftContainer = stickyView.findViewById(R.id.profile_membershipgiftcontainer);

        // Mode 1 adds a report and block popup, and modes 3 and 4 add the poke buttons, both only
        // for other users; other modes add neither.
        switch (SessionManager.getInstance().getServerMode()) {
            case 1:
                View halt = stickyView.findViewById(R.id.profile_halt);
                if (userId != myUserId) {
                    halt.setVisibility(View.VISIBLE);
                    halt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupMenu p = new PopupMenu(getActivity(), view);
                            Menu menu = p.getMenu();
                            if (user != null) {
                                menu.add(0, R.id.menu_profile_report, 0, R.string.usermenu_report);
                                if (user.isFavorite()) {
                                    menu.add(0, R.id.menu_profile_block_off, 0, R.string.cmd_unblock);
                                } else {
                                    menu.add(0, R.id.menu_profile_block_on, 0, R.string.cmd_block);
                                }
                            }
                            p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Popup items reuse the option menu ids, so their handling
                                    // lives in onOptionsItemSelected.
                                    return ProfileFragment.this.onOptionsItemSelected(item);
                                }
                            });
                            p.show();
                        }
                    });
                } else {
                    halt.setVisibility(View.GONE);
                }
                break;
            case 3:
            case 4:
                final ImageView poke = stickyView.findViewById(R.id.profile_poke);
                final View pokeIgnore = stickyView.findViewById(R.id.profile_pokeignore);
                if (userId != myUserId) {
                    poke.setVisibility(View.VISIBLE);
                    poke.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (user != null) {
                                // A pinned user is un-poked. Otherwise a poke is sent with the
                                // negation of isRecommended.
                                if (user.isPinned()) {
                                    ActionCommands.unsetPoke(user);
                                } else {
                                    ActionCommands.pokeUser(user, (AppCompatActivity) getActivity(), !user.isRecommended());
                                }
                            }
                        }
                    });
                    pokeIgnore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (user != null) {
                                ActionCommands.ignorePoke(user, (AppCompatActivity) getActivity());
                            }
                        }
                    });
                    // updatePokeButton reads user, so here it runs only once a profile is loaded;
                    // bindUserSummary calls it again later.
                    if (user != null) {
                        updatePokeButton();
                    }
                } else {
                    poke.setVisibility(View.GONE);
                    pokeIgnore.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds the summary header and badges from user. Any exception is logged, and the steps after
     * the failing one are skipped.
     */
    private void bindUserSummary() {
        try {
            final Resources res = getResources();
            TextView nick = summaryStickyView.findViewById(R.id.profile_summary_nickname);
            nick.setText(user.getNickname());
            UserProfileShortView usps = summaryStickyView.findViewById(R.id.profile_summary_userprofile);
            usps.bindProfile(user.getGender(), user.getAge(), user.getLocationId(), user.isLocked(), false);

            ImageView iv_assessment = summaryStickyView.findViewById(R.id.profile_symbol_assessment);
            // The rating symbol needs a known gender and AppConfig.privacyChecked. Male gets the
            // male icon, and every other known gender gets the female icon.
            if (user.getGender() != Profile.Gender.Unknown && AppConfig.privacyChecked) {
                iv_assessment.setVisibility(View.VISIBLE);
                iv_assessment.setBackgroundResource(user.getRatingCircle());
                iv_assessment.setImageResource(user.getGender() == Profile.Gender.Male ? R.drawable.ic_male
                        : R.drawable.ic_female);
                iv_assessment.setOnClickListener(infoDialogListener);
            } else {
                iv_assessment.setVisibility(View.GONE);
            }
            View assessmentinfo = summaryStickyView.findViewById(R.id.profile_symbol_info);
            int infoShown = AppConfig.getPrefs().getInt("assinfo", 0);
            // The info symbol gets a click handler while the stored counter is 10 or less, and
            // each bind adds one. From the twelfth bind on, with the counter at 11, it is hidden.
            if (infoShown > 10) {
                assessmentinfo.setVisibility(View.GONE);
            } else {
                AppConfig.setIntPref("assinfo", infoShown + 1);
                assessmentinfo.setOnClickListener(infoDialogListener);
            }
            ImageView iv_verified = summaryStickyView.findViewById(R.id.profile_symbol_verified);

            iv_verified.setBackgroundResource(user.isMuted() ? R.drawable.circle_blue : R.drawable.circle_grey);
            // This symbol's visibility depends only on the session's isServerBlocked flag, and its
            // colour on the user's isMuted.
            iv_verified.setVisibility(SessionManager.getInstance().isServerBlocked() ? View.VISIBLE : View.GONE);
            iv_verified.setOnClickListener(infoDialogListener);

            ImageView iv_friend = summaryStickyView.findViewById(R.id.profile_symbol_friend);
            iv_friend.setBackgroundResource(user.isVerified() ? R.drawable.circle_violett : R.drawable.circle_grey);
            iv_friend.setOnClickListener(infoDialogListener);

            ImageView iv_usertype = summaryStickyView.findViewById(R.id.profile_symbol_usertype);
            iv_usertype.setImageResource(user.getSocialIcon(true));
            iv_usertype.setBackgroundResource(user.getMarkerIcon());
            iv_usertype.setOnClickListener(infoDialogListener);
            // On special servers the user type symbol is enlarged to 34 by 34 dp.
            if (SessionManager.getInstance().isSpecialServer()) {
                ViewGroup.LayoutParams lp = iv_usertype.getLayoutParams();
                lp.height = UiHelper.dpToPx(34);
                lp.width = UiHelper.dpToPx(34);
            }

            ImageView addFriend = stickyView.findViewById(R.id.profile_addFriend);
            addFriend.setImageResource(user.isVerified() ? R.drawable.ic_social_remove_friend : R.drawable.ic_social_add_friend);

            if (user.hasAnyBadge()) {
                batchIcon.setVisibility(View.VISIBLE);
                batchIcon.setImageResource(user.getBadgeIcon(false));
            } else {
                batchIcon.setVisibility(View.GONE);
            }

            // Billing chooses between the premium badge and the gift option. A highlighted user
            // shows the badge and hides gifting; otherwise the gift option appears for other users
            // when canGiftMembership allows it.
            if (BillingHelper.isBillingEnabled()) {
                if (user.isHighlighted()) {
                    premiumBatchIcon.setVisibility(View.VISIBLE);
                    // Premium members get no click handler on the badge. Others get an upgrade
                    // dialog, and both of its buttons are tracked.
                    if (!BillingHelper.isPremium()) {
                        premiumBatchIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new ConfirmDialogFragment.ConfirmDialogBuilder()
                                        .setCancelable(true).setTitleRes(R.string.freemium_dialog_title)
                                        .setMessage(UiHelper.fromHtmlCompat(res.getString(R.string.profile_premiumbatch, user.getNickname())))
                                        .setPositiveRes(R.string.freemium_dialog_ja).setNegativeRes(R.string.freemium_dialog_nein)
                                        .setPositiveListener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int i_) {
                                                QuatschaApp
                                                        .trackEvent(
                                                                "billing",
                                                                "openBillingFeature_premiumbatch",
                                                                "",
                                                                0L);
                                                UiHelper.openUpgrade(getContext());
                                            }
                                        }).setNegativeListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int i_) {
                                        QuatschaApp
                                                .trackEvent(
                                                        "billing",
                                                        "cancelpopBillingFeature_premiumbatch",
                                                        "",
                                                        0L);
                                    }
                                }).show(getFragmentManager(), "");
                            }
                        });
                    }
                    membershipGiftContainer.setVisibility(View.GONE);
                } else {
                    premiumBatchIcon.setVisibility(View.GONE);
                    if (user.getUserId() != SessionManager.getInstance().getUserId() && BillingHelper
                            .canGiftMembership()) {
                        membershipGiftContainer.setVisibility(View.VISIBLE);
                        membershipGiftContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                MembershipGift.setRecipientId(user.getUserId());
                                QuatschaApp
                                        .trackEvent(
                                                "billing",
                                                "gift_profile",
                                                "",
                                                0L);
                                Spanned text = UiHelper
                                        .fromHtmlCompat(getString(
                                                R.string.membershipgift_popup_text, user
                                                        .getNickname())
                                                + " "
                                                + getString(
                                                user.getGender() == Profile.Gender.Female ? R.string.membershipgift_popup_text_female
                                                        : R.string.membershipgift_popup_text_male));

                                new ConfirmDialogFragment.ConfirmDialogBuilder()
                                        .setTitleRes(R.string.membershipgift_popup_title)
                                        .setMessage(text)
                                        .setNegativeRes(R.string.membershipgift_popup_cancel)
                                        .setPositiveRes(R.string.membershipgift_popup_ok)
                                        .setPositiveListener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int i_) {
                                                QuatschaApp
                                                        .trackEvent(
                                                                "billing",
                                                                "gift_profile_openbilling",
                                                                "",
                                                                0L);
                                                UiHelper
                                                        .openUpgradeForUser(getContext(), user.getUserId(), user.getNickname());
                                            }
                                        })
                                        .show(getFragmentManager(), "gift");
                            }
                        });
                        ((LinearLayout.LayoutParams) pmContainer.getLayoutParams()).weight = 1;
                    }
                }
            }
            // Runs on every bind so the poke look follows the refreshed flags.
            updatePokeButton();
        } catch (Exception ex) {
            Logger.logError("", ex);
        }
    }

    /**
     * Shared by all summary symbols: any of them opens the same symbol description dialog and logs
     * one tracking event.
     */
    private final View.OnClickListener infoDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new SymbolDescriptionDialogFragment().show(getFragmentManager(), "profilesymbols");
            QuatschaApp.trackEvent("profile", "infodialog", "", 0L);
        }
    };

    /**
     * Needs a loaded user and an activity that is a BaseActivity. It posts the profile to other
     * subscribers, rebinds the summary and sets the action bar title to the nickname.
     */
    private void refreshSummary() {
        de.greenrobot.event.EventBus.getDefault().post(new ProfileUpdatedEvent(userId, user));
        bindUserSummary();
        ((BaseActivity) getActivity()).setActionBarTitle(user.getNickname());
    }

    /**
     * EventBus delivers this on the main thread, as the method name requests, and the screen
     * switches to the selected user.
     */
    public void onEventMainThread(final UserSelectedEvent event) {
        setUser(event.user);
    }

    /**
     * Stores the offset reported for one tab. The index must be 0, 1 or 2, or the array write
     * throws.
     */
    public void onEventMainThread(final TabScrollEvent event) {
        tabScrollPositions[event.index] = event.value;
    }
}
