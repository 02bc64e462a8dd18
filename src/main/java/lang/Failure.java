package lang;

/** The failed outcome of a call, holding the exception that it threw. */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
