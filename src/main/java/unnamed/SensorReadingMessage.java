/*
 * Message type with a float ratio and an int bit field, whose single default instance is created
 * and registered with the message runtime when the class loads.
 */
package unnamed;

public final class SensorReadingMessage
        extends GeneratedMessage {
    private static final SensorReadingMessage DEFAULT_INSTANCE;

    private Object onDemandFactory;
    private float ratio_;
    /**
     * Starts at zero, so a new message has no bit set.
     */
    private int bitField0_ = 0;

    /*
     * Answers the message runtime's operation codes: initialization state,
     * message info, new instances, builders and the default instance.
     */
    @Override
    public final Object dispatchMethod(int method, GeneratedMessage persistentState) {
        // Codes shift down by one, so code 1 hits case 0; code 2 lands on case 1 and, like codes 0
        // or below or 7 and up, returns null.
        switch (method - 1) {
            case 0:
                 return (byte) 1;
            case 2:
                 // Carries three descriptor entries for the message's fields.
                 return new MessageInfo(DEFAULT_INSTANCE, "", new Object[] {
                    "", "", ""
                 });
            case 3:
                 return new SensorReadingMessage();
            case 4:
                 return new SensorReadingBuilder(DEFAULT_INSTANCE);
            case 5:
                 return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
    static {
        // Built before registration so the registry and dispatch hand out the same instance.
        DEFAULT_INSTANCE = new SensorReadingMessage();
		GeneratedMessage.registerDefault(SensorReadingMessage.class, DEFAULT_INSTANCE);
    }

}
