/*
 * Small replacement for the list helper that the app was built with, which no registry serves
 * under this name.
 */
package collections;

import java.util.Collection;

public final class ListUtils {

    /**
     * The size of a Collection, else the fallback.
     */
    public static int sizeOrDefault(Iterable<?> iterable, int fallback) {
        if (iterable instanceof Collection) {
            return ((Collection<?>) iterable).size();
        }

        return fallback;
    }
}
