/*
 * Small replacement for the text helper that the app was built with, which no registry serves
 * under this name.
 */
package text;

public final class Text {

    /**
     * Whether the two strings are equal regardless of case; two nulls are equal.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        if (a == null) {
            return b == null;
        }

        return a.equalsIgnoreCase(b);
    }
}
