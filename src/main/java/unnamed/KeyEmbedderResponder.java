/*
 * Turns a byte reply to a sent key event into a handled or not-handled flag for a
 * KeyEventCallback.
 */
package unnamed;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class KeyEmbedderResponder implements ReplyHandler {
    public final KeyEventCallback callback;

    public KeyEmbedderResponder(KeyEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onReply(ByteBuffer byteBuffer) {
        boolean handled;
        // A null reply counts as not handled and is logged.
        if (byteBuffer == null) {
            Log.w("KeyEmbedderResponder", "A null reply was received when sending a key event to the framework.");
            handled = false;
        } else {
            ((Buffer) byteBuffer).rewind();
            // A zero-capacity buffer counts as false without a read. Otherwise any nonzero first
            // byte, for example 1, means handled.
            handled = byteBuffer.capacity() != 0 && byteBuffer.get() != 0;
        }
        callback.onHandled(handled);
    }
}
