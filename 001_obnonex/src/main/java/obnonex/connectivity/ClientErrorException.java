/*
 * Final IOException subtype built from a message alone, with no cause attached.
 */
package obnonex.connectivity;

import java.io.IOException;

public final class ClientErrorException extends IOException {

  private static final long serialVersionUID = 2181268000033868295L;

  public ClientErrorException(String message) {
    super(message);
  }

}
