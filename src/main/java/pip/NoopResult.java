package pip;

import reply.MethodResult;

/** A result for calls that the app makes itself, whose answer nobody waits for. */
public final class NoopResult implements MethodResult {
    /**
     * Every answer is dropped, so errors and notImplemented from such calls go unseen.
     */
    @Override
    public void success(Object result) {
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
    }

    @Override
    public void notImplemented() {
    }
}
