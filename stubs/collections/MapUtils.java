/*
 * Small replacement for the map helper that the app was built with, which no registry serves under
 * this name; java.util does the work.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.NamedValue;

public final class MapUtils {

    /**
     * A Map from each name to its value, in the given order.
     */
    public static Map<String, Object> mapOf(NamedValue[] entries) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (NamedValue entry : entries) {
            map.put(entry.name, entry.value);
        }

        return map;
    }
}
