/*
 * Small replacement for the pair type that the app was built with, which no registry serves under
 * this name: a name paired with a value.
 */
package tuples;

public final class NamedValue {

    public final String name;
    public final Object value;

    public NamedValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
