/*
 * Throwable that carries an integer kind and records no stack trace.
 */
package unnamed;

public final class LightweightException extends Throwable {
    public final int kind;

    public LightweightException(String msg, int kind) {
        super(msg);
        this.kind = kind;
    }

    @Override
    public final Throwable fillInStackTrace() {
        // No stack trace is captured for this throwable.
        switch (kind) {
            case 0:
                synchronized (this) {}
                return this;
            default:
                synchronized (this) {}
                return this;
        }
    }
}
