/*
 * Pairs an events transporter and a message transporter into one object, exposed as public final
 * fields.
 */
package obnonex.connectivity;

public final class RemoteApi {

  public final EventsTransporter eventTransporter;
  public final MessageTransporter messageTransporter;

  public RemoteApi(final EventsTransporter eventTransporter, final MessageTransporter messageTransporter) {
    this.eventTransporter = eventTransporter;
    this.messageTransporter = messageTransporter;
  }

}
