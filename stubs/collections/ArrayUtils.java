/*
 * Small replacement for the array helper that the app was built with, which no registry serves
 * under this name; java.util does the work.
 */
package collections;

import java.util.Arrays;
import java.util.List;

public final class ArrayUtils {

    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
