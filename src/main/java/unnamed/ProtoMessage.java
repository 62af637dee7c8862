/*
 * Generated-style message with a static default instance, registered with GeneratedMessage when
 * the class loads.
 */
package unnamed;

public final class ProtoMessage extends GeneratedMessage {
    private static final ProtoMessage DEFAULT_INSTANCE;
    private FieldSet listField;
    private FieldSet listAlias;
    private int count;
    private int flags;

    public ProtoMessage() {
        // Starts from the shared empty FieldSet, and listAlias refers to that same object.
        this.listField = EmptyFieldSet.EMPTY;
        this.listAlias = this.listField;
    }

    static {
        DEFAULT_INSTANCE = new ProtoMessage();
        // Registration runs in the static block after the default instance exists, so lookups for
        // this class find it.
        GeneratedMessage.registerDefaultInstance(ProtoMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dispatchMethod(int method, GeneratedMessage message) {
        // Selects by method minus one. Method 1 returns byte 1, method 3 returns the message info,
        // method 4 a fresh instance, method 5 a holder of the default instance, and method 6 the
        // default instance. Method 2 and any value outside 1 to 6 return null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return new MessageInfo(
                        DEFAULT_INSTANCE,
                        "", new Object[]{"", "", NestedMessage.class, "", ""}
                );
            case 3:
                return new ProtoMessage();
            case 4:
                return new DefaultInstanceHolder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
