/*
 * A message type with tuning fields, most of them with non-zero defaults, that answers numbered
 * requests through dynamicMethod. The codes work as in AnimationConfig, and a shared default
 * instance is created and registered at class load.
 */
package unnamed;

public final class ListConfig extends GeneratedMessage {
    private static final ListConfig DEFAULT_INSTANCE;
    private int bitFlags;
    private float scale;
    /**
     * These initializers run on every construction, the default instance included, so a fresh
     * message starts with mode -1, friction 0.3, threshold 5 and the other values shown rather
     * than zero.
     */
    private int mode = -1;
    private float friction = 0.3f;
    private int threshold = 5;
    private float decay = 0.5f;
    private int lanes = 1;
    private boolean snapEnabled = true;
    private float damping = 0.85f;
    private boolean clipEnabled = true;

    public ListConfig() {
    }

    @Override
    public final Object dynamicMethod(int method, GeneratedMessage arg) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                // The schema info is built anew on each call, with DEFAULT_INSTANCE and
                // ConfigVerifiers.VERIFIER among its entries.
                return new MessageInfo(
                        DEFAULT_INSTANCE,
                        "",
                        new Object[]{"", "", "",
                                "", "",
                                "", ConfigVerifiers.VERIFIER, "",
                                "", "", ""});
            case 3:
                return new ListConfig();
            case 4:
                return new ListConfigBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    static {
        ListConfig instance = new ListConfig();
        DEFAULT_INSTANCE = instance;
        GeneratedMessage.registerDefaultInstance(ListConfig.class, instance);
    }
}
