/*
 * Checks that the node id and the password are both non-null and non-empty. For example, an id of
 * "" makes areValid false whatever the password is.
 */
package obnonex.controller;

import obnonex.connectivity.Credentials;

public class NodeCredentials extends Credentials {
  public NodeCredentials(String id, String password) {
    super(id, password);
  }

  boolean areValid() {
    return (isNodeIdValid() && isPasswordValid());
  }

  boolean isNodeIdValid() {
    return (id != null && id.length() != 0);
  }

  public boolean isPasswordValid() {
    return (password != null && password.length() != 0);
  }
}
