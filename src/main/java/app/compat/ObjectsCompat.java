/*
 * Null-tolerant equality and varargs hashing for devices below API 19, which lack
 * java.util.Objects; both branches of hash return the same Arrays.hashCode result.
 */
package app.compat;

import android.os.Build;

import java.util.Arrays;
import java.util.Objects;

public class ObjectsCompat {
    public static boolean objectsEqual(Object obj, Object obj2) {
        if (Build.VERSION.SDK_INT < 19) {
            return obj == obj2 || (obj != null && obj.equals(obj2));
        }
        return Objects.equals(obj, obj2);
    }

    public static int hash(Object... objArr) {
        if (Build.VERSION.SDK_INT < 19) {
            return Arrays.hashCode(objArr);
        }
        return Arrays.hashCode(objArr);
    }
}
