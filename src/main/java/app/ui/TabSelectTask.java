/*
 * Scrolls the profile page down by scrollLimit, which brings the tab row into view, and switches
 * the tab pager to the requested tab 0, 1 or 2. A value of -1 or any other value leaves the page
 * and pager unchanged.
 */
package app.ui;

class TabSelectTask implements Runnable {
    final LayoutSetup layout;

    TabSelectTask(LayoutSetup setup) {
        layout = setup;
    }

    @Override
    public void run() {
        switch (layout.openTab) {
            case -1:
                break;
            case 0:
                layout.scrollView.scrollTo(0, layout.fragment.scrollLimit);
                layout.fragment.tabPager.setCurrentItem(0);
                break;
            case 1:
                layout.scrollView.scrollTo(0, layout.fragment.scrollLimit);
                layout.fragment.tabPager.setCurrentItem(1);
                break;
            case 2:
                layout.scrollView.scrollTo(0, layout.fragment.scrollLimit);
                layout.fragment.tabPager.setCurrentItem(2);
                break;
        }
    }
}
