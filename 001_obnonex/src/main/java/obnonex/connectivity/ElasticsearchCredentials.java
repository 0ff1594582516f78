/*
 * Credentials whose blank fields fall back to defaults before reaching the Credentials
 * constructor.
 */
package obnonex.connectivity;

import obnonex.utils.StringUtils;

public final class ElasticsearchCredentials extends Credentials {

  private static final String BASIC_AUTHENTICATION_DEFAULT_ID = "instance";

  public static final ElasticsearchCredentials NO_CREDENTIALS_REQUIRED = new ElasticsearchCredentials("", "", "");

  public ElasticsearchCredentials(final String username, final String password, final String key) {
    // For example, ("", "", "k") yields user "instance" and password "k".
    super(StringUtils.isBlank(username) ? BASIC_AUTHENTICATION_DEFAULT_ID : username, StringUtils.isBlank(password) ? key : password);
  }

}
