/*
 * Turns values into compact strings: format recurses through lists and maps, drops empty values
 * (null, empty strings, zero Integer, Long or Double, false) and sorts map keys. stringify starts
 * at depth 0, so the outer list or map gets no brackets; stringifyMap starts at depth 1, so a map
 * is wrapped in braces.
 */
package app.measurement;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class ValueFormatter<T extends ValueFormatter> {
    /**
     * i is the nesting depth and every recursive call passes i + 1, so a list or map that contains
     * itself ends in this error text instead of recursing without limit.
     */
    private static String format(Object obj, int i) {
        if (i > 10) {
            return "ERROR: Recursive toString calls";
        }
        if (obj == null) {
            return "";
        }
        if (obj instanceof String) {
            if (TextUtils.isEmpty((String) obj)) {
                return "";
            }
            return obj.toString();
        } else if (obj instanceof Integer) {
            if (((Integer) obj).intValue() == 0) {
                return "";
            }
            return obj.toString();
        } else if (obj instanceof Long) {
            if (((Long) obj).longValue() == 0) {
                return "";
            }
            return obj.toString();
        } else if (obj instanceof Double) {
            if (((Double) obj).doubleValue() == 0.0d) {
                return "";
            }
            return obj.toString();
        } else if (obj instanceof Boolean) {
            if (!((Boolean) obj).booleanValue()) {
                return "";
            }
            return obj.toString();
        } else {
            if (obj instanceof List) {
                StringBuffer stringBuffer = new StringBuffer();
                if (i > 0) {
                    stringBuffer.append("[");
                }
                List list = (List) obj;
                // length marks where items begin, after "[" when nested, so ", " goes before every
                // item but the first; an empty item adds no text, so [1, 0, 2] gives "1, , 2" at
                // depth 0 while [0, 2] gives "2".
                int length = stringBuffer.length();
                for (Object obj3 : list) {
                    if (stringBuffer.length() > length) {
                        stringBuffer.append(", ");
                    }
                    stringBuffer.append(format(obj3, i + 1));
                }
                // Only nested lists are closed with "]", so an empty list gives "" at depth 0 and
                // "[]" deeper.
                if (i <= 0) {
                    return stringBuffer.toString();
                }
                stringBuffer.append("]");
                return stringBuffer.toString();
            } else if (!(obj instanceof Map)) {
                return obj.toString();
            } else {
                StringBuffer stringBuffer2 = new StringBuffer();
                int i5 = 0;
                boolean z = false;
                // Copying into a TreeMap sorts entries by key, so keys must be non-null and
                // mutually comparable, and the cast below requires them to be Strings.
                for (Iterator iterator = new TreeMap((Map) obj).entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String format = format(entry.getValue(), i + 1);
                    if (!TextUtils.isEmpty(format)) {
                        // "{" is written only when the first non-empty entry appears at depth
                        // above 0, and i5 then marks the position after it; a nested map with
                        // nothing to show yields "" rather than "{}".
                        if (i > 0 && !z) {
                            stringBuffer2.append("{");
                            i5 = stringBuffer2.length();
                            z = true;
                        }
                        if (stringBuffer2.length() > i5) {
                            stringBuffer2.append(", ");
                        }
                        stringBuffer2.append((String) entry.getKey());
                        stringBuffer2.append('=');
                        stringBuffer2.append(format);
                    }
                }
                if (z) {
                    stringBuffer2.append("}");
                }
                // stringifyMap of {b=0, a=1, c="x"} gives "{a=1, c=x}", and stringify of the same
                // map gives "a=1, c=x".
                return stringBuffer2.toString();
            }
        }
    }

    public static String stringify(Object obj) {
        return format(obj, 0);
    }

    public static String stringifyMap(Map map) {
        return format(map, 1);
    }

    public abstract void visit(T t);
}
