// Stand-in for the Flutter embedding's method-call handler interface.
package channel;

import invocation.MethodCall;
import reply.MethodResult;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
