package unnamed;

public final class CrashEncoder implements ObjectEncoder {
    public static final CrashEncoder INSTANCE = new CrashEncoder();

    static {
        SchemaBuilder.register(SchemaBuilder.field(ModelMessage.class, new ModelFactory(1)));
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // Always fails: a null value throws NullPointerException, any other value ClassCastException.
        if (obj == null) {
            Sink sink = (Sink) obj2;
            throw null;
        }
        throw new ClassCastException();
    }
}
