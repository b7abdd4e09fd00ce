/*
 * Null-or-empty checks for collections, maps and arrays. Each tests for null before calling
 * isEmpty or length, so a null argument returns true instead of throwing.
 */
package app.util2;

import java.util.Collection;
import java.util.Map;

public abstract class EmptyUtils {

    public static boolean isEmptyCollection(Collection collection) {
        return isNull(collection) || collection.isEmpty();
    }

    public static boolean isEmptyMap(Map map) {
        return isNull(map) || map.isEmpty();
    }

    /**
     * As varargs, a call with no arguments sees a zero-length array and returns true.
     */
    public static boolean isEmptyArray(Object... objects) {
        return isNull(objects) || objects.length == 0;
    }

    public static boolean isNotNull(Object object) {
        return !isNull(object);
    }

    public static boolean isNull(Object object) {
        return object == null;
    }
}
