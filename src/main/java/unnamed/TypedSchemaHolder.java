/*
 * Shared encoder whose static block builds a three-level nested schema of EnumMessage, and whose
 * accept always throws.
 */
package unnamed;

public final class TypedSchemaHolder implements ObjectEncoder {
    public static final TypedSchemaHolder INSTANCE = new TypedSchemaHolder();

    static {
        // The innermost message holds EnumFactory 1, is nested as field 2, and that message is
        // nested as field 3.
        SchemaBuilder.build(
                SchemaBuilder.messageLite(EnumMessage.class,
                        SchemaBuilder.fieldWithId(SchemaBuilder.messageLite(EnumMessage.class,
                                        SchemaBuilder.fieldWithId(
                                                SchemaBuilder.messageLite(EnumMessage.class,
                                                        new EnumFactory(1)),
                                                2)),
                                3))
        );
    }

    @Override
    public final void accept(Object input, Object output) {
        // A null input raises a NullPointerException through throw null. Any other input raises
        // ClassCastException.
        if (input == null) {
            Sink sink = (Sink) output;
            throw null;
        }
        throw new ClassCastException();
    }
}
