/*
 * Builds the profile screen's pager layout once the fragment's view can be measured. It derives
 * scrollLimit from the display, status bar and action bar heights, sizes the picture pager to it,
 * creates the picture adapter, hands it any pictures that arrived early, installs the tab pager
 * adapter and then posts a TabSelectTask. It writes scrollLimit, picsAdapter and pendingPictures
 * straight into the fragment, so fragment code that reads them depends on this having run.
 */
package app.ui;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.ImagePagerAdapter;
import app.billing.SessionManager;
import app.util.UiHelper;
import at.meldalin.quatscha.views.ObservableScrollView;

class LayoutSetup implements Runnable {
    final ProfileFragment fragment;
    final int openTab;
    final ObservableScrollView scrollView;

    LayoutSetup(ProfileFragment f, int ot, ObservableScrollView sv) {
        fragment = f;
        openTab = ot;
        scrollView = sv;
    }

    @Override
    public void run() {
        // Without an activity, as after detaching, there is no window to measure, so setup is
        // skipped.
        if (fragment.getActivity() == null) {
            return;
        }
        Rect rectgle = new Rect();
        Window window = fragment.getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int statusBarHeight = rectgle.top;

        // visible height below the status bar and action bar, minus the tab row
        fragment.scrollLimit = UiHelper
                .getDisplayHeight(fragment.getActivity())
                - statusBarHeight
                - UiHelper
                .getActionBarHeight((AppCompatActivity) fragment
                        .getActivity()) - UiHelper.dpToPx(48);
        // Example: a 1920 px display, a 72 px status bar, a 168 px action bar and 48 dp = 144 px
        // at density 3 give scrollLimit 1536, which becomes the pager's exact height.
        fragment.picsPager
                .setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        fragment.scrollLimit));
        fragment.picsAdapter = new ImagePagerAdapter(fragment.getActivity(),
                fragment.handler, fragment.scrollLimit,
                UiHelper.getDisplayWidth(fragment.getActivity()));
        if (fragment.userId != SessionManager.getInstance()
                .getUserId()) {
            if (!UiHelper
                    .checkFreemiumFeature(
                            16,
                            fragment.getContext(),
                            fragment.getFragmentManager(),
                            false)) {
                fragment.picsAdapter.enableCapping();
            }
        }
        fragment.picsPager.setAdapter(fragment.picsAdapter);
        // Pictures that came back before this adapter existed are applied now, and an empty list
        // falls back to the profile itself. The field is then cleared so the same list is not
        // applied again.
        if (fragment.pendingPictures != null) {
            if (fragment.pendingPictures.getItemCount() == 0) {
                fragment.picsAdapter.setProfile(fragment.user);
            } else {
                fragment.picsAdapter.setSource(fragment.pendingPictures);
            }
            fragment.pendingPictures = null;
        }

        ProfilePagerAdapter pagerAdapterspalten = new ProfilePagerAdapter(
                fragment.userId, fragment.scrollLimit, fragment.getChildFragmentManager());
        fragment.tabPager.setAdapter(pagerAdapterspalten);

        fragment.handler.post(new TabSelectTask(this));
    }
}
