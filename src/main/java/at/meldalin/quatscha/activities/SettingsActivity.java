package at.meldalin.quatscha.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.billing.Logger;
import app.billing.SettingsManager;
import app.events.ShowFragmentEvent;
import app.ui.MobileNotificationSettingsFragment;
import app.ui.NotificationSettingsFragment;
import app.ui.PrivateMessagesSettingsFragment;
import app.ui.SettingsFragment;
import at.meldalin.quatscha.erotiknd.R;

/**
 * Settings. Hosts SettingsFragment and shows the sub pages it asks for with ShowFragmentEvent on
 * the back stack. a.c.settsubpage opens one at once: 1 message filter, 2 notifications, 3 mobile
 * notifications, 4 mobile notifications with the image message hint (a.c.imgmsg); 5 or none
 * the main page.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rightDrawerDisabled = true;
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Fragment fragment = new SettingsFragment();
            fragment.setArguments(getIntent().getExtras());
            showContentFragment(fragment);

            Fragment subPage = null;
            Bundle args = new Bundle();
            switch (getIntent().getIntExtra("a.c.settsubpage", 5)) {
                case 1:
                    subPage = new PrivateMessagesSettingsFragment();
                    break;
                case 2:
                    subPage = new NotificationSettingsFragment();
                    break;
                case 4:
                    args.putBoolean("a.c.imgmsg", true);
                    // fall through
                case 3:
                    subPage = new MobileNotificationSettingsFragment();
                    break;
            }
            if (subPage != null) {
                subPage.setArguments(args);
                showSubPage(subPage);
            }
        }
        setActionBarTitleRes(R.string.menu_settings);
    }

    /**
     * Leaving the settings saves the changed ones to the server (the preference views mark them
     * with server_sync_dirty; the reply clears it).
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (SettingsManager.isServerSyncDirty(this)) {
            SettingsManager.getInstance().uploadSettingsFromPrefs();
        }
    }

    public void onEventMainThread(ShowFragmentEvent event) {
        try {
            Fragment fragment = (Fragment) event.fragmentClass.getDeclaredConstructor().newInstance();
            fragment.setArguments(new Bundle());
            showSubPage(fragment);
        } catch (Exception e) {
            Logger.logError("settings subpage", e);
        }
    }
}
