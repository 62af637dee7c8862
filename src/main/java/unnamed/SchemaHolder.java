/*
 * Shared encoder whose static block builds a three-level nested schema of MessageTypeA, and whose
 * accept never returns normally.
 */
package unnamed;

public final class SchemaHolder implements ObjectEncoder {
    public static final SchemaHolder INSTANCE = new SchemaHolder();

    public SchemaHolder() {
    }

    static {
        // The innermost message carries FieldInfo 1 and is wrapped as field 2 of a middle message,
        // which in turn is wrapped as field 3 of the outer one.
        SchemaBuilder.build(
                SchemaBuilder.message(MessageTypeA.class,
                        SchemaBuilder.field(
                                SchemaBuilder.message(MessageTypeA.class,
                                        SchemaBuilder.field(
                                                SchemaBuilder.message(MessageTypeA.class,
                                                        new FieldInfo(1)),
                                                2)),
                                3))
        );
    }

    @Override
    public final void accept(Object input, Object output) {
        // A null input ends in a NullPointerException from throw null. Any other input throws
        // ClassCastException.
        if (input == null) {
            Sink sink = (Sink) output;
            throw null;
        }
        throw new ClassCastException();
    }
}
