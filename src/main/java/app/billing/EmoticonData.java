/*
 * Builds fixed lookup tables once, in a static initializer that runs on first access to any field.
 * Three parallel 48-entry arrays link each text emoticon code to its image and small-button
 * drawables. A six-entry pair of arrays links localized orientation labels to numeric ids. The
 * arrays are related only by position, so an index found in one array is used to read the others.
 */
package app.billing;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.erotiknd.R;

public class EmoticonData {
    /**
     * Entry i pairs with smileyImages[i] and smallButtonImages[i]. ':-((' comes before ':-(', and
     * '>:-(' contains ':-(', so a scan that tries codes in array order meets the longer code
     * first.
     */
    public static final String[] smileyCodes;

    /**
     * Drawable ids in the same order as smileyCodes. The order is not numeric (s011 and s015 sit
     * among the first five), so inserting or moving an entry here needs the same change in the
     * other two arrays.
     */
    public static final int[] smileyImages;
    /**
     * Labels for the ids at the same index in orientationIds, filled below from string resources.
     */
    public static final String[] orientationNames = new String[6];
    /**
     * The values run 1, 2, 4, 5, 6, 7 and skip 3, so they are not positions. To go between an id
     * and its label, search this array for the id and read the same index in orientationNames.
     */
    public static final int[] orientationIds = new int[6];
    /**
     * Small-button drawables, index-aligned with smileyCodes.
     */
    public static final int[] smallButtonImages;

    static {

        // Follows the same order of file numbers as smileyImages, entry for entry.
        smallButtonImages = new int[]{
                R.drawable.sbtn001,
                R.drawable.sbtn003,
                R.drawable.sbtn004,
                R.drawable.sbtn011,
                R.drawable.sbtn015,
                R.drawable.sbtn002,
                R.drawable.sbtn005,
                R.drawable.sbtn006,
                R.drawable.sbtn007,
                R.drawable.sbtn008,
                R.drawable.sbtn009,
                R.drawable.sbtn010,
                R.drawable.sbtn012,
                R.drawable.sbtn013,
                R.drawable.sbtn014,
                R.drawable.sbtn016,
                R.drawable.sbtn017,
                R.drawable.sbtn018,
                R.drawable.sbtn019,
                R.drawable.sbtn020,
                R.drawable.sbtn021,
                R.drawable.sbtn022,
                R.drawable.sbtn023,
                R.drawable.sbtn024,
                R.drawable.sbtn025,
                R.drawable.sbtn026,
                R.drawable.sbtn027,
                R.drawable.sbtn028,
                R.drawable.sbtn029,
                R.drawable.sbtn030,
                R.drawable.sbtn031,
                R.drawable.sbtn032,
                R.drawable.sbtn033,
                R.drawable.sbtn034,
                R.drawable.sbtn035,
                R.drawable.sbtn036,
                R.drawable.sbtn037,
                R.drawable.sbtn038,
                R.drawable.sbtn039,
                R.drawable.sbtn040,
                R.drawable.sbtn041,
                R.drawable.sbtn042,
                R.drawable.sbtn043,
                R.drawable.sbtn044,
                R.drawable.sbtn045,
                R.drawable.sbtn046,
                R.drawable.sbtn047,
                R.drawable.sbtn048};

        smileyImages = new int[]{
                R.drawable.s001,
                R.drawable.s003,
                R.drawable.s004,
                R.drawable.s011,
                R.drawable.s015,
                R.drawable.s002,
                R.drawable.s005,
                R.drawable.s006,
                R.drawable.s007,
                R.drawable.s008,
                R.drawable.s009,
                R.drawable.s010,
                R.drawable.s012,
                R.drawable.s013,
                R.drawable.s014,
                R.drawable.s016,
                R.drawable.s017,
                R.drawable.s018,
                R.drawable.s019,
                R.drawable.s020,
                R.drawable.s021,
                R.drawable.s022,
                R.drawable.s023,
                R.drawable.s024,
                R.drawable.s025,
                R.drawable.s026,
                R.drawable.s027,
                R.drawable.s028,
                R.drawable.s029,
                R.drawable.s030,
                R.drawable.s031,
                R.drawable.s032,
                R.drawable.s033,
                R.drawable.s034,
                R.drawable.s035,
                R.drawable.s036,
                R.drawable.s037,
                R.drawable.s038,
                R.drawable.s039,
                R.drawable.s040,
                R.drawable.s041,
                R.drawable.s042,
                R.drawable.s043,
                R.drawable.s044,
                R.drawable.s045,
                R.drawable.s046,
                R.drawable.s047,
                R.drawable.s048};

        smileyCodes = new String[]{
                ":-)",
                ":-D",
                "8-)",
                ">:-(",
                ":-((",
                ":-(",
                ";-)",
                "8-|",
                ":-*",
                "(yawn)",
                ":-p",
                ":-O",
                ":$",
                ":-!",
                "|-(",
                "(oh)",
                "x-(",
                ":-x",
                ":-\"",
                ":'-(",
                "(boing)",
                "(crazy)",
                "(love)",
                "<3",
                "(sing)",
                "(nerd)",
                "$-D",
                "|-D",
                "P-)",
                "|-)",
                "(devil)",
                "(angle)",
                ">:O",
                "?-(",
                ";(",
                "(???)",
                "!-)",
                "(party)",
                "(snief)",
                "(lechs)",
                "(tooth)",
                "(cap)",
                ":-[",
                "(:|",
                "(bandit)",
                "(ROFL)",
                "(monster)",
                "(bomb)"
        };

        // Labels are resolved once, in the locale active at first access, and do not follow later
        // locale changes. The application context must already be available here; otherwise class
        // initialization fails and the class stays unusable.
        orientationNames[0] = QuatschaApp.getAppContext().getString(R.string.sexualorient_hetero);
        orientationIds[0] = 1;
        orientationNames[1] = QuatschaApp.getAppContext().getString(R.string.sexualorient_bi);
        orientationIds[1] = 2;
        orientationNames[2] = QuatschaApp.getAppContext().getString(R.string.sexualorient_bicurious);
        orientationIds[2] = 4;
        orientationNames[3] = QuatschaApp.getAppContext().getString(R.string.sexualorient_gay);
        orientationIds[3] = 5;
        orientationNames[4] = QuatschaApp.getAppContext().getString(R.string.sexualorient_lesbian);
        orientationIds[4] = 6;
        orientationNames[5] = QuatschaApp.getAppContext().getString(R.string.sexualorient_trans);
        orientationIds[5] = 7;
    }
}
