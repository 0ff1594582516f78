/*
 * Supplies a Basic authentication header value through basicAuthFormat, with AGENT_NOT_REGISTERED
 * as a shared ready-made instance.
 */
package obnonex.connectivity;

public interface BasicAuthentication {

  BasicAuthentication AGENT_NOT_REGISTERED = new BasicAuthentication() {
    @Override
    public String basicAuthFormat() {
      return "";
    }
  };

  String basicAuthFormat();

}
