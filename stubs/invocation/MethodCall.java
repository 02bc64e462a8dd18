// Stand-in for the Flutter embedding's method call: a method name and its arguments from the Dart side.
package invocation;

import java.util.Map;

public final class MethodCall {
    public final Object arguments;
    public final String method;

    public MethodCall(Object arguments, String method) {
        this.arguments = arguments;
        this.method = method;
    }

    /** The value under key when the arguments are a map, else null. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Non-map gives null; Flutter throws.
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
