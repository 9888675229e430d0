/*
 * Shows a profile in ProfileFragment and lets the user swipe through a list of profiles. onCreate
 * takes the pending list, finds the position of the user id from the intent, and gives the
 * fragment a swipe listener. Each accepted swipe moves currentIndex around the list and posts a
 * UserSelectedEvent for the new profile. A successful UserSearchRequest response replaces the
 * list. onResume logs out and closes the screen when the session has no user.
 */
package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.billing.AppConfig;
import app.billing.Logger;
import app.billing.SessionManager;
import app.request.UserSearchRequest;
import app.util.UiHelper;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.Profile;
import at.meldalin.quatscha.views.TouchViewPager;
import app.model.BillingHelper;
import app.events.UserSelectedEvent;
import app.ui.ProfileFragment;
import network.ResponseEvent;

import java.util.ArrayList;

public class ProfileActivity extends BaseActivity {

    /**
     * Position in users of the profile being shown; each accepted swipe moves it by one step.
     */
    private int currentIndex;
    private ArrayList<Profile> users;
    /**
     * Time of the last accepted swipe, used to drop swipes that come within one second of it.
     */
    private long lastSwipeTime;

    @Override
    public void onResponse(ResponseEvent response) {
        super.onResponse(response);

        if(response.getRequest() instanceof UserSearchRequest) {
            if(!response.isFailed()) {
                // Replacing the list leaves currentIndex unchanged; onSwipePrevious resets an
                // index that has fallen out of range.
                users = (ArrayList<Profile>) response.getData();
                Logger.logInfo("GOT USERLIST " + users.size());
            }
        }
    }

    // swiping steps through the user list, wrapping around at both ends
    private TouchViewPager.OnSwipeListener swipeListener = new TouchViewPager.OnSwipeListener() {
        @Override
        public void onSwipeNext() {
            // Example: with lastSwipeTime at 5000 and the clock at 5800, the left side is 4800,
            // not above 5000, so the swipe is ignored; at 6100 it passes.
            if(users != null && users.size() > 0 && (System.currentTimeMillis() - 1000) > lastSwipeTime) {
                currentIndex++;
                // With three users, index 2 becomes 3 and wraps to 0.
                if(currentIndex >= users.size())
                    currentIndex = 0;

                de.greenrobot.event.EventBus.getDefault().post(new UserSelectedEvent(users.get(currentIndex)));
                lastSwipeTime = System.currentTimeMillis();
                QuatschaApp.trackEvent("profile", "scrollToRight", "", 0);
            }
        }

        @Override
        public void onSwipePrevious() {
            if(users != null && users.size() > 0 && (System.currentTimeMillis() - 1000) > lastSwipeTime) {
                currentIndex--;
                // Index 0 becomes -1 and wraps to the last user; an index past the end, left over
                // after a shorter list arrived, also jumps to the last user.
                if(currentIndex < 0 || currentIndex >= users.size())
                    currentIndex = users.size() - 1;

                de.greenrobot.event.EventBus.getDefault().post(new UserSelectedEvent(users.get(currentIndex)));
                lastSwipeTime = System.currentTimeMillis();
                QuatschaApp.trackEvent("profile", "scrollToLeft", "", 0);
            }
        }
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int userId = getIntent().getIntExtra("a.c.user_id", 0);

        users = QuatschaApp.takePendingEntities();
        currentIndex = 0;

        if(users != null && userId > 0) {
            // Counts the entries before the match; for ids 7, 9, 4 and userId 9 the index ends at
            // 1, and with no match it ends at the list size.
            for(Profile iterUser : users) {
                if(iterUser.getUserId() == userId)
                    break;

                currentIndex++;
            }

            // The swipe help screen opens only when a list was passed, the splash flag is on and
            // the user is not premium.
            if(AppConfig.showPremiumSplash && !BillingHelper.isPremium()) {
                startActivity(new Intent(this, ProfileSwipeHelpActivity.class));
            }
        }

        if (savedInstanceState == null) {
            Fragment fragment = new ProfileFragment();
            fragment.setArguments(getIntent().getExtras());
            ((ProfileFragment)fragment).setPageSwipeListener(swipeListener);
            showContentFragment(fragment);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Without a session user, the app logs out and this screen closes.
        if(SessionManager.getInstance().getUser() == null) {
            UiHelper.logout(this,true);
            finish();
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }
}
