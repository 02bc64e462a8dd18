// Stand-in for the Flutter embedding's method channel: a named channel on the messenger.
package channel;

import invocation.MethodCall;

public final class MethodChannel {
    private final Messenger messenger;
    private final String name;

    public MethodChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the app's handler for calls from the Dart side; null removes it. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** Sends a call from the app to the Dart side's listener on this channel, if any. */
    public void invokeMethod(String method, Object arguments) {
        MethodCallHandler listener = messenger.listeners.get(name);
        if (listener != null) {
            // Delivered at once; Flutter delivers to Dart asynchronously.
            listener.onMethodCall(new MethodCall(arguments, method), null);
        }
    }
}
