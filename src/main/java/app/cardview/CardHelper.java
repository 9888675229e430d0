package app.cardview;

/**
 * Card padding math.
 */
public class CardHelper {
    /**
     * 1 - cos45 is about 0.2929. With 10 and 8 and the flag set, horizontal padding is 10 + 2.34 =
     * 12.34 and vertical is 15 + 2.34 = 17.34.
     */
    static final double cos45 = Math.cos(Math.toRadians(45.0d));

    // Adds (1 - cos 45°) of the second value when the flag is set.
    public static float calculateHorizontalPadding(float f, float f2, boolean z) {
        if (!z) {
            return f;
        }
        double d = f;
        double d2 = 1.0d - cos45;
        double d3 = f2;
        Double.isNaN(d3);
        Double.isNaN(d);
        return (float) (d + (d2 * d3));
    }

    // Same as above, starting from 1.5 times the first value.
    public static float calculateVerticalPadding(float f, float f2, boolean z) {
        if (z) {
            double d = f * 1.5f;
            double d2 = 1.0d - cos45;
            double d3 = f2;
            Double.isNaN(d3);
            Double.isNaN(d);
            return (float) (d + (d2 * d3));
        }
        return f * 1.5f;
    }

    protected CardHelper() {
    }
}
