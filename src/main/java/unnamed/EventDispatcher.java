/*
 * Sends events to one EventChannel: each dispatch method first converts its Event with
 * Mapper.toMessage, may wrap the result as a notification, error or list event, and then hands it
 * to Transport.send with the stored sink.
 */
package unnamed;

import java.util.List;

public final class EventDispatcher {
    public final EventChannel sink;

    public EventDispatcher(EventChannel sink) {
        this.sink = sink;
    }

    public void dispatchEvent(Event event) {
        EventMessage message = Mapper.toMessage(event);
        Transport.send(message, sink);
    }

    public void dispatchNotification(Event event) {
        EventMessage mapped = Mapper.toMessage(event);
        String msg = "";
        Transport.send(new NotificationEvent(mapped, msg), sink);
    }

    public void dispatchError(Event event) {
        EventMessage mapped = Mapper.toMessage(event);
        String msg = "";
        Transport.send(new ErrorEvent(mapped, msg), sink);
    }

    public void dispatchWithList(Event event, List list) {
        EventMessage message = Mapper.toMessage(event);
        // The extra list is converted separately through Mapper.toMessages and travels beside the
        // main message.
        List mapped = Mapper.toMessages(list);
        Transport.send(new ListEvent(message, mapped), sink);
    }
}
