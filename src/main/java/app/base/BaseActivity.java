/*
 * Base activity that screens of the app extend. It builds the shared layout, the toolbar, the
 * drawer layout and a right drawer that lists message threads, with a counter button in the
 * options menu that toggles it. It ties a ConnectionHelper to the lifecycle, subscribes to
 * EventBus between onStart and onStop, and shows in-app notifications and upload progress. On each
 * resume a billing check may finish the screen and open the upgrade screen; if it does not, the
 * screen posts a feed refresh, updates the upload notice and may load an interstitial ad.
 * Subclasses set the protected flags before calling super.onCreate, because onCreate reads them
 * once.
 */
package app.base;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.BillingActionActivity;
import at.meldalin.quatscha.activities.ChooseGalleryActivity;
import at.meldalin.quatscha.activities.CommunityInquiriesActivity;
import at.meldalin.quatscha.activities.CredentialsNDActivity;
import at.meldalin.quatscha.activities.DeleteAccountActivity;
import at.meldalin.quatscha.activities.EditProfileActivity;
import at.meldalin.quatscha.activities.FakeCheckActivity;
import at.meldalin.quatscha.activities.FillProfileActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.InformationActivity;
import at.meldalin.quatscha.activities.InformationDetailActivity;
import at.meldalin.quatscha.activities.PrivateMessageDialogActivity;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.activities.RegisterUserTypeActivity;
import at.meldalin.quatscha.activities.SearchProfileActivity;
import at.meldalin.quatscha.activities.SearchProfileGroupActivity;
import at.meldalin.quatscha.activities.SettingsActivity;
import at.meldalin.quatscha.activities.UGCContentDetailActivity;
import at.meldalin.quatscha.activities.UpgradeActivity;
import at.meldalin.quatscha.activities.UploadDetailActivity;
import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.quatscha.entities.ChatUser;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.erotiknd.R;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.NotificationCounterView;
import at.meldalin.quatscha.views.UploadNotificationView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import app.events.CacheClearedEvent;
import app.events.ThreadListEvent;
import app.events.CounterChangedEvent;
import app.events.NotificationAdded;
import app.events.NotificationClear;
import app.events.FeedRefreshEvent;
import app.events.SessionEvent;
import app.events.UploadFinishedEvent;
import app.events.UploadStateEvent;


import network.ResponseEvent;

import java.util.ArrayList;
import java.util.List;

import app.adapters.MessageThreadAdapter;
import app.billing.AppConfig;
import app.billing.FeedCache;
import app.billing.Logger;
import app.billing.MessageSyncManager;
import app.billing.NotificationQueue;
import app.billing.ServerActions;
import app.billing.SessionManager;
import app.dialogs.MessageDialog;
import app.util.ConnectionHelper;
import app.util.ThumbnailLoader;
import app.util.UiHelper;

import androidx.core.content.ContextCompat;
import app.model.BillingHelper;
import de.greenrobot.event.EventBus;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity implements ConnectionHelper.ConnectionListener {
    protected DrawerLayout drawerLayout;
    protected View rightDrawerView;
    protected View leftDrawerView;
    protected ActionBarDrawerToggle drawerToggle;
    protected ConnectionHelper controller;
    /**
     * When true, onCreate creates no ConnectionHelper, so controller stays null and every
     * lifecycle call on it is skipped.
     */
    protected boolean skipController;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. It drives the ConnectionHelper and the upload progress polling.
     */
    protected Handler handler = new Handler();
    /**
     * When true, onCreate clears the window background drawable after the content view is set.
     */
    protected boolean noWindowBackground;
    /**
     * -1 selects activity_base. Any other value is used as the layout and, on API 21+, also sets
     * the status bar to primaryDarkColor.
     */
    protected int contentLayoutId = -1;
    protected ListView rightDrawerList;
    /**
     * When true, the right drawer view is removed from the layout and onPrepareOptionsMenu adds no
     * counter item.
     */
    protected boolean rightDrawerDisabled = false;
    /**
     * Switches the toolbar to a black background with a dark overlay and colours the status bar
     * darkgrey on API 21+.
     */
    protected boolean darkTheme = false;
    /**
     * Stays null when the layout has no right drawer or it is disabled, so every use checks it
     * first.
     */
    private MessageThreadAdapter rightDrawerAdapter;
    /**
     * Inflated once in onPrepareOptionsMenu and reused as the action view each time the menu is
     * prepared again.
     */
    private NotificationCounterView notificationCounterView;
    /**
     * Set only when the right drawer exists and is enabled. Its visibility follows the pending
     * message count: shown when the count is above zero.
     */
    private View rightDismissView;
    private UploadNotificationView uploadNotificationView;
    /**
     * Created lazily while an upload is shown and passed to bindContent. Its cache is cleared and
     * the field nulled when the upload finishes or the activity is destroyed.
     */
    private ThumbnailLoader uploadTracker;
    private InterstitialAd interstitialAd;
    /**
     * True from onStop until the next onStart. The ad listener reads it so that an interstitial
     * which finishes loading after the screen stopped is not shown.
     */
    private boolean stopped;

    public ConnectionHelper getController() {
        return controller;
    }

    /**
     * Finds the fragment by the "contentframe" tag that showContentFragment and showSubPage both
     * use. The result is null before the first transaction has run.
     */
    protected Fragment getContentFragment() {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentByTag("contentframe");
    }

    public void setActionBarTitleRes(int textResId) {
        String txt = getResources().getString(textResId);
        setActionBarTitle(txt);
    }

    public void setActionBarTitle(String title) {
        ActionBar a = getSupportActionBar();
        if (a != null) {
            a.setDisplayHomeAsUpEnabled(true);
            a.setDisplayShowHomeEnabled(true);

            if (title != null) {
                a.setTitle(title);
                a.setDisplayShowTitleEnabled(true);
            } else {
                a.setDisplayShowTitleEnabled(false);
            }
        }
    }

    /**
     * Replaces without a back stack entry, so Back does not return to the previous fragment.
     * commit() runs asynchronously, so getContentFragment may still return the old fragment right
     * after this call.
     */
    protected void showContentFragment(Fragment fragment) {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction t = fm.beginTransaction();
        t.replace(R.id.content_frame, fragment, "contentframe");
        t.commit();
    }

    /**
     * Shows a sub page in place of the content fragment. Back and Up return to the page before.
     */
    protected void showSubPage(Fragment fragment) {
        // The back stack entry lets onOptionsItemSelected pop this page on Up, and lets system
        // Back pop it before leaving the activity.
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .replace(R.id.content_frame, fragment, "contentframe")
                .addToBackStack(null)
                .commit();
    }

    @SuppressLint("SetTextI18n")
    protected void updateNotificationCounter() {
        // Colours the counter grey and hides the dismiss button at zero; otherwise it colours it
        // yellow and shows the button. For example, a pending count of 3 gives a yellow badge
        // reading "3". Nothing happens until the menu has created the counter view.
        try {
            int counter = MessageSyncManager.getInstance().pendingCount.get();
            if (notificationCounterView != null) {
                TextView txt = notificationCounterView.findViewById(R.id.nc_counter);
                View bg = notificationCounterView.findViewById(R.id.nc_bg);
                if (counter == 0) {
                    bg.setBackgroundColor(ContextCompat.getColor(this, R.color.grey));
                    rightDismissView.setVisibility(View.GONE);
                } else {
                    bg.setBackgroundColor(ContextCompat.getColor(this, R.color.yellow));
                    rightDismissView.setVisibility(View.VISIBLE);
                }
                txt.setText("" + counter);
            }
        } catch (Exception e) {
            // nop
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // drawerToggle is null when the layout has no drawer_layout.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the layout is inflated. onStart calls it again.
        AppConfig.applyLanguage();

        if (contentLayoutId == -1) {
            setContentView(R.layout.activity_base);
        } else {
            setContentView(contentLayoutId);
            // Window.setStatusBarColor exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primaryDarkColor));
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // In dark mode the status bar colour set here replaces the one set above for a custom
            // layout.
            if (darkTheme) {
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
                toolbar.getContext().setTheme(R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
                toolbar.setPopupTheme(R.style.Theme_AppCompat_Light);
                if (Build.VERSION.SDK_INT >= 21) {
                    getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.darkgrey));
                }
            } else {
                toolbar.getContext().setTheme(R.style.ThemeOverlay_AppCompat_Light);
                toolbar.setPopupTheme(R.style.Theme_AppCompat_Light);
            }
            // Must come before getSupportActionBar below; otherwise that call has no
            // toolbar-backed bar to return.
            setSupportActionBar(toolbar);
        }

        if (noWindowBackground) {
            getWindow().setBackgroundDrawable(null);
        }

        ActionBar a = getSupportActionBar();
        if (a != null) {
            a.setDisplayHomeAsUpEnabled(true);
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            // DrawerLayout paints this colour behind the status bar area.
            drawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(this, R.color.primaryDarkColor));

            // Opening or closing either drawer rebuilds the options menu. Opening the right drawer
            // also syncs the dismiss button with the pending count.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_drawer, R.string.close_drawer) {
                @Override
                public void onDrawerOpened(View view) {
                    invalidateOptionsMenu();
                    if (view.equals(rightDrawerView)) {
                        if (MessageSyncManager.getInstance().pendingCount.get() > 0) {
                            rightDismissView.setVisibility(View.VISIBLE);
                        } else {
                            rightDismissView.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            };
            // With the indicator disabled, the toggle shows the Up arrow and its
            // onOptionsItemSelected returns false for Home. That lets Home reach the back and
            // finish handling in onOptionsItemSelected.
            drawerToggle.setDrawerIndicatorEnabled( false );
            drawerLayout.addDrawerListener(drawerToggle);
        }

        rightDrawerView = findViewById(R.id.right_drawer);
        if (rightDrawerView != null) {
            // Removing the view keeps the drawer from being swiped open. In this case
            // rightDismissView, rightDrawerList and rightDrawerAdapter stay null.
            if (rightDrawerDisabled) {
                rightDrawerView.setVisibility(View.GONE);
                drawerLayout.removeView(rightDrawerView);
            } else {
                rightDismissView = rightDrawerView.findViewById(R.id.right_dismiss);
                rightDismissView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks all messages read through FeedCache and hides the button straight
                        // away, without waiting for the count to change.
                        FeedCache messageMgr = FeedCache.getInstance();
                        messageMgr.markAllRead(0);
                        QuatschaApp.trackEvent("base", "dismissall", "", 0);
                        rightDismissView.setVisibility(View.GONE);
                    }
                });
                rightDrawerList = rightDrawerView.findViewById(R.id.right_drawer_list);
                rightDrawerAdapter = new MessageThreadAdapter(this);
                rightDrawerList.setAdapter(rightDrawerAdapter);
                rightDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row id, cast to int, is the adapter index. Male contacts open a
                        // group by role, even when they are also guests. Non-male guests open a
                        // private message. Any other contact only closes the drawer.
                        if (rightDrawerAdapter.hasThreads()) {
                            ChatUser cc = rightDrawerAdapter.getItem((int) id);
                            if (cc.isGuest() || cc.isMale()) {
                                if (cc.isMale()) {
                                    UiHelper.openGroup(BaseActivity.this, cc.getRole());
                                } else {
                                    UiHelper.openPrivateMessage(BaseActivity.this, cc.getRole(), false, false, null);
                                }
                            }
                            if (drawerLayout != null && rightDrawerView != null) {
                                drawerLayout.closeDrawer(rightDrawerView);
                            }
                        }
                    }
                });
                // Called after setAdapter so the adapter can register on the list that now shows
                // it.
                rightDrawerAdapter.attachSelectionListener(rightDrawerList);
            }
        }

        if (!skipController) {
            // The activity is both the host and the ConnectionListener. captureState is called
            // right after construction.
            controller = new ConnectionHelper(this, handler, this);
            controller.captureState();
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling the field makes later lifecycle calls skip the helper.
        if (controller != null) controller.destroy();
        controller = null;

        if (uploadTracker != null) {
            try {
                uploadTracker.clearCache();
            } catch (Exception e) {
                //nop
            }
            uploadTracker = null;
        }

        super.onDestroy();
    }

    /**
     * Handles the result of a login attempt.
     *
     * @param event session event
     */
    public void onEventMainThread(SessionEvent event) {
        // On failure, a dialog that cannot be cancelled shows the server message, or a default
        // text when that is empty. OK resets the account and drops all sticky events so the
        // failure is not replayed on the next registerSticky, then logs out.
        if (event.failed) {
            String msg = TextUtils.isEmpty(event.message) ? getString(R.string.homepage_loginfailed) : event.message;
            new MessageDialog.MessageDialogBuilder()
                    .setMessage(msg)
                    .setOkListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppConfig.resetAccount();
                            EventBus.getDefault().removeAllStickyEvents();
                            UiHelper.logout(BaseActivity.this, true);
                        }
                    })
                    .setCancelable(false)
                    .show(getSupportFragmentManager(), "loginerror");
        } else {
            // On success, the server that the session is connected to is removed from
            // ServerActions.
            ServerActions.removeServer(SessionManager.getInstance().getConnectedServerId());

            // login successfull
            if (AppConfig.isLoggedIn) {
                // The one-shot flags are cleared before navigating. Because SessionEvent can be
                // replayed by registerSticky on each onStart, this stops the same navigation from
                // repeating.
                AppConfig.isLoggedIn = false;
                // The login reply hands the events tab over as text.
                UiHelper.openHomeEvent(this, Integer.parseInt(AppConfig.countryCode));
            } else {
                // The else-if chain opens at most one of the two screens for each event, with
                // isDebug checked first.
                if (AppConfig.isDebug) {
                    AppConfig.isDebug = false;
                    Intent intent = new Intent(this, FillProfileActivity.class);
                    startActivity(intent);
                } else if (AppConfig.hasNotifications) {
                    AppConfig.hasNotifications = false;
                    Intent intent = new Intent(this, RegisterUserTypeActivity.class);
                    intent.putExtra("a.c.fillprof", true);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The content fragment handles the key first when it is a BaseFragment. A true result
        // consumes the key; otherwise the default handling runs.
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        Fragment fr = fm.findFragmentByTag("contentframe");
        if (fr instanceof BaseFragment) {
            boolean result = ((BaseFragment) fr).onKeyDown(keyCode, event);
            if (result) return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home first closes an open right drawer and then falls through. Because the toggle
        // returns false for Home, the same tap also pops a sub page or leaves the screen.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout != null && rightDrawerView != null) {
                if (drawerLayout.isDrawerOpen(rightDrawerView)) {
                    drawerLayout.closeDrawer(rightDrawerView);
                }
            }
        }

        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Up leaves a sub page, or else the screen; a screen that started a task of its own opens
        // its home screen first.
        if (item.getItemId() == android.R.id.home) {
            // For example, after one showSubPage call the count is 1 and Up pops back to the
            // content fragment. At a count of 0 on a task root, the home screen opens and then
            // this activity finishes.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                if (isTaskRoot()) {
                    startActivity(getHomeIntent());
                }
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screen Up leads to when this one is the first of its task.
     */
    public Intent getHomeIntent() {
        // Public and non-final, so a subclass can override it to choose a different Up target.
        return new Intent(this, HomeActivity.class);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records when the app was paused; onResume sets it back to 0.
        AppConfig.pausedAtMillis = System.currentTimeMillis();
        if (controller != null) controller.pause();
        // unregisterReceiver throws when the receiver is not registered, for example if
        // registration in onResume failed, so the exception is ignored.
        try {
            unregisterReceiver(reloginReceiver);
        } catch (Exception x) {
            // nop
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Syncs the toggle after the activity has restored its state, so the indicator matches
            // whether a drawer is open.
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on each invalidateOptionsMenu, including every drawer open and close. The item is
        // added only when it is missing and the right drawer is enabled, so it is never
        // duplicated.
        if (menu.findItem(R.id.menu_nc) == null && !rightDrawerDisabled) {
            MenuItem item = menu.add(Menu.NONE, R.id.menu_nc, Menu.NONE, R.string.slidingmenu_privmsg);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (notificationCounterView == null) {
                item.setActionView(R.layout.view_notificationcounter);
                notificationCounterView = (NotificationCounterView) item.getActionView();
                notificationCounterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleRightDrawer();
                    }
                });
            } else {
                item.setActionView(notificationCounterView);
            }

            updateNotificationCounter();
        }
        return true;
    }

    /**
     * Closes the left drawer first so that both drawers are never open together. Opening the right
     * drawer logs an event with the current pending count as its value.
     */
    private void toggleRightDrawer() {
        if (leftDrawerView != null && drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(leftDrawerView)) {
                drawerLayout.closeDrawer(leftDrawerView);
            }
        }
        if (drawerLayout != null && rightDrawerView != null) {
            if (drawerLayout.isDrawerOpen(rightDrawerView)) {
                drawerLayout.closeDrawer(rightDrawerView);
            } else {
                drawerLayout.openDrawer(rightDrawerView);
                QuatschaApp.trackEvent("base", "openRight", "", MessageSyncManager.getInstance().pendingCount.get());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppConfig.pausedAtMillis = 0;
        if (controller != null) controller.resume();
        try {
            updateNotificationCounter();
            // Listens for the same action string that reloginReceiver checks. It is registered
            // only between onResume and onPause.
            registerReceiver(reloginReceiver, new IntentFilter("a.c.q.relogin"));
        } catch (Exception e) {
            Logger.logError("", e);
        }
        // Shows the first queued in-app notification, if the layout has the view.
        InAppNotificationView view = findViewById(R.id.activitybase_inappnotification);
        if (view != null) {
            view.setData(NotificationQueue.getInstance().getFirst());
        }

        // When the billing check has finished this screen and opened the upgrade screen, the
        // refresh, upload and ad work is skipped.
        if (shouldShowBilling() == false) {
            postRefreshEvent();
            updateUploadNotification();
            loadFullscreenAd();
        }
    }

    private void postRefreshEvent() {
        // A FeedRefreshEvent with argument 0 is posted on every resume that passes the billing
        // check.
        EventBus.getDefault().post(new FeedRefreshEvent(0));
    }

    /**
     * Finishes this activity and opens the upgrade screen when billing is required here.
     *
     * @return true if the upgrade screen was opened
     */
    private boolean shouldShowBilling() {
        // If billing is disabled, the method returns false at once. Viewing one's own profile also
        // disables it. For example, a ProfileActivity with a.c.user_id 42 while logged in as 42
        // returns false, while user id 7 finishes the screen and opens the upgrade screen. If the
        // profile check throws, the error is logged and billing stays enabled.
        boolean enabled = BillingHelper.isBillingEnabled();
        if (!enabled) return false;

        try {
            if (this instanceof ProfileActivity && SessionManager.getInstance().getUser() != null && getIntent() != null) {
                Intent intent = getIntent();
                int userId = intent.getIntExtra("a.c.user_id", -1);
                int myId = SessionManager.getInstance().getUserId();
                if (userId > 0 && userId == myId) {
                    enabled = false;
                }
            }
        } catch (Exception e) {
            Logger.logError("checkBilling", e);
        }

        // exclude activities for billing
        if (!(this instanceof UpgradeActivity ||
                this instanceof BillingActionActivity ||
                this instanceof WelcomeActivity ||
                this instanceof SearchProfileActivity ||
                this instanceof SearchProfileGroupActivity ||
                this instanceof ChooseGalleryActivity ||
                this instanceof CredentialsNDActivity ||
                this instanceof EditProfileActivity ||
                this instanceof FakeCheckActivity ||
                this instanceof FillProfileActivity ||
                this instanceof HomeActivity ||
                this instanceof InformationActivity ||
                this instanceof InformationDetailActivity ||
                this instanceof CommunityInquiriesActivity ||
                this instanceof SettingsActivity ||
                this instanceof DeleteAccountActivity ||
                this instanceof PrivateMessageDialogActivity ||
                this instanceof RegisterUserTypeActivity ||
                this instanceof UploadDetailActivity)) {
            if (enabled) {
                QuatschaApp.trackEvent("billing", "openBillingMediaCheckBilling", "", 0);
                // finish() does not end this method, so openUpgrade still starts the upgrade
                // screen from the finishing activity.
                finish();
                UiHelper.openUpgrade(this);
                return true;
            }
        }

        return false;
    }

    /**
     * adds a fullscreen google ad
     */
    private void loadFullscreenAd() {
        // Nothing is loaded while SessionManager has no connection state.
        try {
            if (SessionManager.getInstance().connectionState == null) {
                return;
            }
            // only display for freemium users
            boolean enabled = UiHelper.isBlockedByFreemium(AppConfig.lastStatus) ||
                    UiHelper.isBlockedByFreemium(AppConfig.cachedToken);
            if (enabled) {
                // The init event is logged only when retryDelay is 0 and cachedToken is non-empty.
                if (AppConfig.retryDelay == 0 && !TextUtils.isEmpty(AppConfig.cachedToken)) {
                    QuatschaApp.trackEvent("ads", "initFullscreenAdMob", "", 0);
                }
                // The ad can load only on these three screen types, but every resume that passes
                // the freemium check advances retryDelay.
                boolean adView = this instanceof ProfileActivity ||
                        this instanceof PrivateMessageDialogActivity ||
                        this instanceof UGCContentDetailActivity;
                if (adView) {
                    // Trace with maxRetries 3: resumes raise retryDelay to 3. The next resume on a
                    // profile screen loads the ad, resets retryDelay to 0, and the increment below
                    // makes it 1. failureCount rises with each ad shown, so no further ads load
                    // once it reaches apiVersion.
                    if (AppConfig.retryDelay >= AppConfig.maxRetries && AppConfig.failureCount < AppConfig.apiVersion) {
                        if (!TextUtils.isEmpty(AppConfig.cachedToken)) {
                            interstitialAd = new InterstitialAd(this);
                            // The ad unit id is taken from AppConfig.cachedToken, so no ad loads
                            // when that value is empty.
                            interstitialAd.setAdUnitId(AppConfig.cachedToken);
                            AdRequest.Builder adRequest = new AdRequest.Builder();
                            interstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    // The ad is shown only if the screen has not stopped since the
                                    // load began.
                                    if (!stopped) {
                                        interstitialAd.show();
                                        QuatschaApp.trackEvent("ads", "loadedFullscreenAdMob", "", 0);
                                        AppConfig.failureCount++;
                                    }
                                }
                            });
                            interstitialAd.loadAd(adRequest.build());
                            QuatschaApp.trackEvent("ads", "loadFullscreenAdMob", "", 0);
                        }
                        AppConfig.retryDelay = 0;
                    }
                }
                AppConfig.retryDelay++;
            }
        } catch (Exception e) {
            Logger.logError("", e);
        }
    }

    /**
     * if an upload is active, display the notification area
     */
    private void updateUploadNotification() {
        // When the service is busy and its current content is not isThreeKind, the notice is shown
        // and polling starts. A missing or idle service hides the notice. An isThreeKind item
        // returns early and leaves the notice as it was.
        try {
            if (UploadService.instance != null) {
                Logger.logInfo("uploadservice is active");
                if (UploadService.instance.isBusy()) {
                    ContentObject co = UploadService.instance.getCurrent();
                    boolean ignore = co.isThreeKind();
                    if (ignore) {
                        return;
                    }

                    if (uploadTracker == null) {
                        uploadTracker = new ThumbnailLoader();
                    }
                    uploadNotificationView = findViewById(R.id.activitybase_uploadnotification);
                    if (uploadNotificationView != null) {
                        uploadNotificationView.setVisibility(View.VISIBLE);
                    }
                    Logger.logInfo("upload is running");
                    // Starts the self-rescheduling progress runnable. onStop and
                    // UploadFinishedEvent remove it.
                    handler.post(uploadProgressRunnable);
                } else {
                    if (uploadNotificationView != null) {
                        uploadNotificationView.setVisibility(View.GONE);
                    }
                }
            } else {
                if (uploadNotificationView != null) {
                    uploadNotificationView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // nop
        }
    }

    private BroadcastReceiver reloginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String a = intent.getAction();
                if (a != null) {
                    if (a.equals("a.c.q.relogin")) {
                        // CLEAR_TOP finishes any activities above an existing WelcomeActivity in
                        // the task, so the user lands on that screen.
                        Intent i = new Intent(BaseActivity.this, WelcomeActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;

        AppConfig.applyLanguage();

        if (rightDrawerView != null && rightDrawerList != null) {
            // Reattaches the adapter that onStop detached. The thread list stays empty until a
            // ThreadListEvent arrives.
            rightDrawerList.setAdapter(rightDrawerAdapter);
        }
        if (controller != null) controller.reset();
        // Paired with the EventBus unregister call in onStop.
        EventBus.getDefault().registerSticky(this);

        // Pending requests are flushed only when a user is logged in, that is, when the user id is
        // above zero.
        if (SessionManager.getInstance().getUserId() > 0) {
            MessageSyncManager.getInstance().flushPendingRequests();
        }

        // Debug aid: logs this activity and each fragment the manager holds.
        if (AppConfig.enableDebugLog) {
            Logger.logInfo("frag: ----------------");
            Logger.logInfo("frag: ------- " + this + " ------------");
            androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
            List<Fragment> list = fragmentManager.getFragments();
            if (list != null) {
                for (Fragment f : list) {
                    Logger.logInfo("frag: " + f);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set before the ad listener could fire, so an ad that loads after this point stays
        // hidden.
        stopped = true;

        if (controller != null) controller.release();

        EventBus.getDefault().unregister(this);

        try {
            // Stops upload polling while stopped; onResume can start it again through
            // updateUploadNotification.
            handler.removeCallbacks(uploadProgressRunnable);
        } catch (Exception e) {
            //nop
        }

        if (rightDrawerAdapter != null) {
            // The thread list is dropped while stopped. A later ThreadListEvent refills it.
            rightDrawerAdapter.setThreads(null);
        }
        if (rightDrawerView != null && rightDrawerList != null) {
            // Detached while stopped, and reattached in onStart.
            rightDrawerList.setAdapter(null);
        }
    }

    /**
     * After a cache clear, refreshes the counter badge and flushes the pending requests again.
     */
    public void onEventMainThread(CacheClearedEvent event) {
        try {
            updateNotificationCounter();
            MessageSyncManager.getInstance().flushPendingRequests();
        } catch (Exception e) {
            Logger.logError("", e);
        }
    }

    /**
     * Does nothing here; subclasses can override it to react to connectivity changes.
     */
    @Override
    public void onConnectionChanged(boolean connected) {
    }

    /**
     * Does nothing here; subclasses can override it to handle server responses.
     */
    @Override
    public void onResponse(ResponseEvent response) {
    }

    public void onEventMainThread(NotificationAdded event) {
        InAppNotificationView view = findViewById(R.id.activitybase_inappnotification);
        // A new notification is shown only when none is on screen (the view is GONE) and the
        // activity is not finishing. It is then removed from the queue so onResume does not show
        // it again; otherwise it stays queued.
        if (view != null && view.getVisibility() == View.GONE) {
            if (!isFinishing()) {
                view.setData(event.notification);
                NotificationQueue.getInstance().remove(event.notification);
            }
        }
    }

    public void onEventMainThread(NotificationClear event) {
        InAppNotificationView view = findViewById(R.id.activitybase_inappnotification);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(ThreadListEvent data) {
        ArrayList<ChatUser> threadList = data.threads;
        // Only a non-null list of list type 0 replaces the drawer's threads.
        if (threadList != null && data.filterMode==0) {
            // The adapter is null when the right drawer is disabled, and then the list is ignored.
            if (rightDrawerAdapter != null) {
                rightDrawerAdapter.setThreads(threadList);
            }
        }
    }

    public void onEventMainThread(UploadStateEvent event) {
        updateUploadNotification();
    }

    /**
     * Hides the notice, stops polling and drops the thumbnail tracker. The next busy upload
     * creates a new tracker.
     */
    public void onEventMainThread(UploadFinishedEvent event) {
        if (uploadNotificationView != null) {
            uploadNotificationView.setVisibility(View.GONE);
        }
        try {
            handler.removeCallbacks(uploadProgressRunnable);
        } catch (Exception x) {
            //nop
        }
        if (uploadTracker != null) {
            try {
                uploadTracker.clearCache();
            } catch (Exception e) {
                //nop
            }
            uploadTracker = null;
        }
    }

    public void onEventMainThread(CounterChangedEvent event) {
        try {
            updateNotificationCounter();
        } catch (Exception e) {
            //nop
        }
    }

    /**
     * Reschedules itself every 2000 ms only while the service exists and is busy. The chain ends
     * on its own once the upload goes idle.
     */
    private Runnable uploadProgressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (UploadService.instance != null && UploadService.instance.isBusy()) {
                    updateUploadProgress();
                    handler.postDelayed(this, 2000);
                }
            } catch (Exception e) {
                Logger.logError("", e);
            }
        }
    };

    /*
     * called in response to the runnable.
     */
    private void updateUploadProgress() {
        try {
            if (UploadService.instance != null) {
                Logger.logInfo("uploading " + UploadService.instance.getProgress() + "% ");
                if (uploadNotificationView != null) {
                    // The int cast drops any fractional part of the reported progress.
                    int progress = (int)UploadService.instance.getProgress();
                    uploadNotificationView.setPercent(progress);

                    ContentObject co = UploadService.instance.getCurrent();
                    if (co != null) {
                        Logger.logInfo("uploading content " + co.entityId);
                        // The view is bound on every tick to the current content and the shared
                        // tracker, so it follows a change to the next item in the queue.
                        uploadNotificationView.bindContent(co, uploadTracker);
                    }
                }
            }
        } catch (Exception x) {
            //nop
        }
    }
}
