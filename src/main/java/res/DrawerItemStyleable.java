package res;

import at.meldalin.quatscha.erotiknd.R;

/**
 * Attribute arrays of the app's custom views, read with obtainStyledAttributes. Each one is the
 * R.styleable array of a declare-styleable in res/values/attrs.xml, whose attributes are listed
 * in the order of the indices the views read.
 */
public final class DrawerItemStyleable {

    /** BulbView: 0 bulbColor, 1 bulbDirection, 2 bulbRadius. */
    public static final int[] BULB_VIEW = R.styleable.BulbView;

    /** CheckableImageButton: 0 checkMode. */
    public static final int[] CHECKABLE_IMAGE_BUTTON = R.styleable.CheckableImageButton;

    /** LeftDrawerItemView: 0 drawerIcon, 1 drawerNotifColor, 2 drawerTitle. */
    public static final int[] drawerItem = R.styleable.LeftDrawerItemView;

    /** PreferenceView and subclasses: 0 prefflag, 1 prefitems, 2 prefkey, 3 prefsummary, 4 preftitle. */
    public static final int[] preferenceAttrs = R.styleable.PreferenceView;

    /** ProfileTabView: 0 tabTitle. */
    public static final int[] profileTab = R.styleable.ProfileTabView;

    /** SeeBelowView: 0 seeBelowText, 1 seeBelowTextSize. */
    public static final int[] SeeBelowView = R.styleable.SeeBelowView;

    private DrawerItemStyleable() {
    }
}
