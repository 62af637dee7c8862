/*
 * A message type with many optional fields. Its dynamicMethod serves schema info, new instances,
 * builders and the shared default, and it also keeps a memoized initialization byte that code 1
 * reads and that other requests overwrite.
 */
package unnamed;

public final class SettingsMessage extends GeneratedMessage {
    private static final SettingsMessage DEFAULT_INSTANCE;
    private int bitFlags;
    private Object value;
    private boolean enabled;
    private NestedMessage delta;
    private boolean visible;
    private StyleConfig style;
    private float ratio;
    private boolean active;
    private boolean expanded;
    private boolean pinned;
    private float speed;
    private int count;
    private OptionList options;
    private int kind = 0;
    /**
     * The starting value 2 is what code 1 returns until a store happens; a store only ever writes
     * 0 or 1.
     */
    private byte memoizedIsInitialized = 2;
    private int memoizedSize = -1;

    @Override
    public final Object dynamicMethod(int method, GeneratedMessage arg) {
        switch (method - 1) {
            case 0:
                return memoizedIsInitialized;
            case 2:
                Object[] objs = new Object[]{
                        "", "", "", ItemMessage.class,
                        "", "", "", "",
                        "", "", "", "",
                        "", "", "", "",
                        ValueEnum.class
                };
                return new MessageInfo(DEFAULT_INSTANCE, "", objs);
            case 3:
                return new SettingsMessage();
            case 4:
                return new SettingsBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                break;
        }
        // Reached for code 2 and for any code outside 1 to 6: dynamicMethod(2, null) stores 0,
        // after which dynamicMethod(1, x) returns 0.
        this.memoizedIsInitialized = arg == null ? (byte) 0 : (byte) 1;
        return null;
    }

    static {
        SettingsMessage instance = new SettingsMessage();
        DEFAULT_INSTANCE = instance;
        GeneratedMessage.registerDefaultInstance(SettingsMessage.class, instance);
    }
}
