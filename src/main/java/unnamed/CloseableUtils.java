package unnamed;

import java.io.Closeable;

/** Closes a resource after a failure without hiding that failure. */
public final class CloseableUtils {
    private CloseableUtils() {}

    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable closeError) {
            if (cause != null) cause.addSuppressed(closeError);
        }
    }
}
