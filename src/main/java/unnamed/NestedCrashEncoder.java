/*
 * An encoder singleton whose static block registers a schema built from nested ModelMessage
 * fields, and whose encode method writes nothing.
 */
package unnamed;

public final class NestedCrashEncoder implements ObjectEncoder {
    public static final NestedCrashEncoder INSTANCE = new NestedCrashEncoder();

    static {
        // Built inside out: the innermost field uses ModelFactory(1), and each withTag wraps the
        // field inside it, from tag 2 up to tag 6, before registration.
        SchemaBuilder.register(SchemaBuilder.field(ModelMessage.class,
                SchemaBuilder.withTag(SchemaBuilder.field(ModelMessage.class,
                SchemaBuilder.withTag(SchemaBuilder.field(ModelMessage.class,
                SchemaBuilder.withTag(SchemaBuilder.field(ModelMessage.class,
                SchemaBuilder.withTag(SchemaBuilder.field(ModelMessage.class,
                SchemaBuilder.withTag(SchemaBuilder.field(ModelMessage.class, new ModelFactory(1)), 2)), 3)), 4)), 5)), 6)));
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // Always fails: a null value throws NullPointerException, any other value ClassCastException.
        if (obj == null) {
            // The cast happens first, so a non-Sink second argument raises ClassCastException
            // instead.
            Sink sink = (Sink) obj2;
            throw null;
        }
        throw new ClassCastException();
    }
}
