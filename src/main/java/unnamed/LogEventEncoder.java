/*
 * Writes a LogEvent to a Sink as two fields. The static block prepares both field descriptors
 * once, each named and carrying a ProtoAnnotation tag stored under AnnotationType.class.
 */
package unnamed;

import java.io.IOException;
import java.util.HashMap;

public final class LogEventEncoder implements ObjectEncoder {
    public static final LogEventEncoder INSTANCE = new LogEventEncoder();
    public static final FieldDescriptor LOG_SOURCE_FIELD;
    public static final FieldDescriptor LOG_EVENT_DROPPED_FIELD;

    static {
        ProtoAnnotation anno1 = new ProtoAnnotation(1);
        HashMap map1 = new HashMap<>();
        map1.put(AnnotationType.class, anno1);
        // logSource is described with tag 1 here, and logEventDropped with tag 2 below.
        LOG_SOURCE_FIELD = new FieldDescriptor(StringFormatter.immutableCopy(map1), "logSource");

        ProtoAnnotation anno2 = new ProtoAnnotation(2);
        HashMap map2 = new HashMap<>();
        map2.put(AnnotationType.class, anno2);
        LOG_EVENT_DROPPED_FIELD = new FieldDescriptor(StringFormatter.immutableCopy(map2), "logEventDropped");
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        // A wrong-typed argument fails one of these casts before anything reaches the sink.
        LogEvent event = (LogEvent) obj;
        Sink sink = (Sink) obj2;

        sink.add(LOG_SOURCE_FIELD, event.logSource);
        sink.add(LOG_EVENT_DROPPED_FIELD, event.logEventDropped);
    }
}
