/*
 * Decides whether a value carries content, so callers can test text, collections, maps and arrays
 * with one call.
 */
package kd.scmc.conm.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 通用工具
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 判空：null、空白字符串、空集合、空Map、空数组均视为空
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Text made only of spaces, tabs or line breaks counts as empty, because trim strips
            // all of those characters.
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other non-null object, including a number, counts as present. Array.getLength also
        // measures arrays of primitives.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }
}
