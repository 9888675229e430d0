package x1;

import com.google.android.gms.ads.AdSize;

/**
 * Wrapper around an AdSize.
 */
@Deprecated
public final class c_2 {
    private final AdSize a;
    public static final c_2 b = new c_2(-1, -2, "mb");
    public static final c_2 c = new c_2(320, 50, "mb");
    public static final c_2 d = new c_2(300, 250, "as");
    public static final c_2 e = new c_2(468, 60, "as");
    public static final c_2 f = new c_2(728, 90, "as");
    public static final c_2 g = new c_2(160, 600, "as");
    private c_2(int width, int height, String kind) {
        this(new AdSize(width,height));
    }
    public c_2(AdSize adSize){
        this.a = adSize;
    }
    /**
     * Returns the height of the wrapped AdSize.
     */
    public final int a(){
        return a.getHeight();
    }
    /**
     * Returns the width of the wrapped AdSize.
     */
    public final int b(){
        return a.getWidth();
    }
    @Override
    public final boolean equals(Object other){
        // The instanceof test also turns away null, so equals never throws on a null argument.
        if(!(other instanceof c_2)){
            return false;
        }

        c_2 adSize = (c_2) other;
        // Two wrappers are equal exactly when their AdSize values are equal. hashCode below hashes
        // the same field, so the two stay consistent for use in sets and maps.
        return this.a.equals(adSize.a);
    }
    @Override
    public final int hashCode(){
        return this.a.hashCode();
    }
    /**
     * Returns the string representation of the wrapped AdSize.
     */
    @Override
    public final String toString(){
        return this.a.toString();
    }
}
