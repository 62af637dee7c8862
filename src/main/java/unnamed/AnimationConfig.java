/*
 * A message type answering numbered requests through dynamicMethod: an initialization marker,
 * schema info, a new instance, a builder or the shared default instance, which the static
 * initializer creates and registers once at class load.
 */
package unnamed;

public final class AnimationConfig extends GeneratedMessage {
    private static final AnimationConfig DEFAULT_INSTANCE;
    private int bitFlags;
    private float duration;

    public AnimationConfig() {
    }

    @Override
    public final Object dynamicMethod(int method, GeneratedMessage arg) {
        // Codes are 1-based, so code 5 lands on case 4 and returns a builder seeded with the
        // default, while code 2 and unknown codes return null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return new MessageInfo(
                        DEFAULT_INSTANCE,
                        "",
                        new Object[]{"", ""});
            case 3:
                return new AnimationConfig();
            case 4:
                return new AnimationConfigBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    static {
        AnimationConfig instance = new AnimationConfig();
        DEFAULT_INSTANCE = instance;
        GeneratedMessage.registerDefaultInstance(AnimationConfig.class, instance);
    }
}
