package stdlib;

import java.io.Closeable;

public final class CloseHelper {
    private CloseHelper() {
    }

    /** Closes after a failure, keeping that first error: an error from close is added as suppressed. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
