// Stand-in for the Flutter engine's binary messenger: it carries calls between the Dart side (here a
// test or the start example) and the handlers that the app sets on each channel name.
package channel;

import invocation.MethodCall;
import reply.MethodResult;

import java.util.HashMap;
import java.util.Map;

public final class Messenger {
    private final Map<String, MethodCallHandler> handlers = new HashMap<>();
    /** The Dart side's listeners for calls that the app makes with invokeMethod, by channel name. */
    public final Map<String, MethodCallHandler> listeners = new HashMap<>();

    void setHandler(String channel, MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Hands a call from the Dart side to the app's handler on that channel. */
    public void send(String channel, MethodCall call, MethodResult result) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Called at once; Flutter calls it on the platform thread.
            handler.onMethodCall(call, result);
        }
    }
}
