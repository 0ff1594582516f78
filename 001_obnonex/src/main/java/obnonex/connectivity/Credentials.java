package obnonex.connectivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Credentials implements BasicAuthentication {
  protected final String id;
  protected final String password;

  public Credentials(String id, String password) {
    this.id = id;
    this.password = password;
  }

  public String getId() {
    return id;
  }

  public String getPassword() {
    return password;
  }

  @Override
  public String basicAuthFormat() {
    return "Basic " + Base64.getEncoder().encodeToString((id + ":" + password).getBytes(StandardCharsets.UTF_8));
  }
}
