/*
 * Client wrapper that holds a ClientCore built from a context, and an atomic timestamp.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.atomic.AtomicLong;

public final class VisionClient {
    public final ClientCore client;
    public final AtomicLong lastTimestamp;

    public VisionClient(Context context) {
        // Starts at -1. AtomicLong lets threads update the value without a lock.
        this.lastTimestamp = new AtomicLong(-1L);
        ClientOptions options = new ClientOptions("mlkit:vision");
        // Uses the class's FACTORY and default settings, together with the options made on the
        // line before.
        this.client = new ClientCore(context, ClientCore.FACTORY, options, ClientSettings.DEFAULT);
    }
}
