package stdlib;

import lang.Failure;

public final class ResultHelper {
    private ResultHelper() {
    }

    public static Failure createFailure(Throwable exception) {
        return new Failure(exception);
    }
}
