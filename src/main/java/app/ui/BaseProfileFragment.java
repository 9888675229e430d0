/*
 * Base for profile tab fragments that show one user's profile and rebuild their content when it
 * arrives. It registers with the default EventBus between onStart and onStop. A ProfileLoadEvent
 * sets which user to follow, and a matching ProfileUpdatedEvent stores the profile and calls
 * refreshContent. Subclasses fill in refreshContent and call reportHeight after changing their
 * layout.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;

import at.meldalin.quatscha.entities.Profile;

import app.base.BaseFragment;
import app.events.ProfileLoadEvent;
import app.events.ProfileReloadEvent;
import app.events.ProfileUpdatedEvent;
import app.events.TabScrollEvent;

public abstract class BaseProfileFragment extends BaseFragment {

    protected int userId;
    protected Profile user;

    /**
     * Posts to the view's queue so the height is read after the pending layout pass. The
     * TabScrollEvent carries the "a.c.position" argument, or -1 when it is missing. Nothing is
     * posted while the fragment has no view.
     */
    protected void reportHeight() {
        final View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    int position = getArguments().getInt("a.c.position", -1);
                    de.greenrobot.event.EventBus.getDefault().post(new TabScrollEvent(position, view.getHeight()));
                }
            });
        }
    }

    /**
     * Retaining the instance keeps userId and user across configuration changes, so onResume can
     * refresh without another reload request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Delivered on the posting thread. It only records the id; it does not fetch or refresh
     * anything.
     */
    public void onEvent(ProfileLoadEvent evt) {
        this.userId = evt.userId;
    }

    /**
     * Runs on the main thread because refreshContent touches views. Updates for other users are
     * ignored.
     */
    public void onEventMainThread(ProfileUpdatedEvent resp) {
        if (resp.userId == this.userId) {
            this.user = resp.profile;
            refreshContent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no profile yet, one is requested, and refreshContent waits for ProfileUpdatedEvent.
        if (this.user == null) {
            de.greenrobot.event.EventBus.getDefault().post(new ProfileReloadEvent(this.userId));
        } else {
            refreshContent();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    protected abstract void refreshContent();
}
