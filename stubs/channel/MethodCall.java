/*
 * Stand-in for Flutter's method call, which no registry serves: a method name and its arguments.
 */
package channel;

import java.util.Map;

public class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * Reads one entry of a Map of arguments; null when there are no arguments.
     */
    public Object argument(String key) {
        if (arguments == null) {
            return null;
        }

        return ((Map<?, ?>) arguments).get(key);
    }
}
