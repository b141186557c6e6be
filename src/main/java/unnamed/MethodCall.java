/*
 * A method name and its arguments. argument reads one key when the arguments are a Map.
 */
package unnamed;

import java.util.Map;

public class MethodCall {
    public Object method;
    public Object arguments;

    public MethodCall(Object method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        return arguments instanceof Map ? ((Map) arguments).get(key) : null;
    }
}
