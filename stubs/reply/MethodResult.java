// Stand-in for the Flutter embedding's method-channel reply: how a channel handler answers the Dart side.
package reply;

public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
