/*
 * Bundles the controller connection target with the message and events transporters so they can be
 * passed around as one value. All three fields are final and set only in the constructor, so an
 * instance never changes the objects it points to.
 */
package obnonex.controller;

import obnonex.connectivity.EventsTransporter;
import obnonex.connectivity.MessageTransporter;
import obnonex.connectivity.http.ApiConnectionTarget;

final class NetworkServices {
    private final ApiConnectionTarget controllerTarget;
    private final MessageTransporter messageTransporter;
    private final EventsTransporter eventsTransporter;

    public NetworkServices(ApiConnectionTarget controllerTarget,
                           MessageTransporter messageTransporter,
                           EventsTransporter eventsTransporter) {
        this.controllerTarget = controllerTarget;
        this.messageTransporter = messageTransporter;
        this.eventsTransporter = eventsTransporter;
    }

    public ApiConnectionTarget getControllerTarget() {
        return controllerTarget;
    }

    public MessageTransporter getMessageTransporter() {
        return messageTransporter;
    }

    public EventsTransporter getEventsTransporter() {
        return eventsTransporter;
    }

}
