/*
 * Opens a method channel named flutter/backgesture with a new handler attached, and converts
 * platform back events into maps of plain values that the channel codec can send.
 */
package unnamed;

import android.window.BackEvent;

import java.util.Arrays;
import java.util.HashMap;

public final class BackGestureChannel {
    public final MethodChannel channel;

    public BackGestureChannel(BinaryMessenger binaryMessenger) {
        BackGestureHandler handler = new BackGestureHandler();
        channel = new MethodChannel(binaryMessenger, "flutter/backgesture", StandardMethodCodec.INSTANCE, null);
        channel.setMethodCallHandler(handler);
    }

    public static HashMap backEventToMap(BackEvent backEvent) {
        HashMap map = new HashMap(3);
        float touchX = backEvent.getTouchX();
        float touchY = backEvent.getTouchY();
        // Both coordinates must be real numbers: if touchX is 12.5 but touchY is NaN, touchOffset
        // is stored as null rather than as a half-filled list.
        Object value = (!Float.isNaN(touchX) && !Float.isNaN(touchY))
                ? Arrays.asList(Float.valueOf(touchX), Float.valueOf(touchY))
                : null;
        map.put("touchOffset", value);
        map.put("progress", Float.valueOf(backEvent.getProgress()));
        map.put("swipeEdge", Integer.valueOf(backEvent.getSwipeEdge()));
        return map;
    }
}
