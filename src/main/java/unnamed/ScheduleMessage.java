/*
 * Message type holding a list of local times, with a single default instance created and
 * registered with the message runtime when the class loads.
 */
package unnamed;

public final class ScheduleMessage
        extends GeneratedMessage {
    private static final ScheduleMessage DEFAULT_INSTANCE;

    /**
     * Starts as the shared empty list, so a new message reads as having no entries instead of
     * null.
     */
    private FieldList localTimes_ = EmptyFieldList.EMPTY;

    /*
     * Answers the message runtime's operation codes: initialization state,
     * message info, new instances, builders and the default instance.
     */
    @Override
    public final Object dispatchMethod(int dispatch_method_enum_image, GeneratedMessage dispatch_method_arg_value) {
        // Codes shift down by one, so code 1 hits case 0; code 2 lands on case 1 and, like codes 0
        // or below or 7 and up, returns null.
        switch (dispatch_method_enum_image - 1) {
            case 0:
                return (byte) 1;
            case 2:
                 // Describes the list field with ScheduleEntry as its element class.
                 return new MessageInfo(DEFAULT_INSTANCE, "", new Object[] {
                    "", ScheduleEntry.class
                 });
            case 3:
                 return new ScheduleMessage();
            case 4:
                 return new ScheduleBuilder(DEFAULT_INSTANCE);
            case 5:
                 return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
    static {
        // Built before registration so the registry and dispatch hand out the same instance.
        DEFAULT_INSTANCE = new ScheduleMessage();
		GeneratedMessage.registerDefault(ScheduleMessage.class, DEFAULT_INSTANCE);
    }

}
