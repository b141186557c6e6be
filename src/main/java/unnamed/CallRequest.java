/*
 * A method call as the codec encodes and decodes it.
 */
package unnamed;

public final class CallRequest extends MethodCall {
    public CallRequest(String method, Object arguments) {
        super(method, arguments);
    }
}
