/*
 * Small replacement for the primitive array helper that the app was built with, which no registry
 * serves under this name.
 */
package collections;

import java.util.Collection;

public final class PrimitiveArrays {

    public static long[] toLongArray(Collection<Long> values) {
        return values.stream().mapToLong(Long::longValue).toArray();
    }

    public static int[] toIntArray(Collection<Integer> values) {
        return values.stream().mapToInt(Integer::intValue).toArray();
    }
}
