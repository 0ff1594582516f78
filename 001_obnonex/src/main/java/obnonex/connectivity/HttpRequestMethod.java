/*
 * Lists six HTTP request verbs, from GET to PATCH.
 */
package obnonex.connectivity;

public enum HttpRequestMethod {

  GET,
  POST,
  PUT,
  DELETE,
  HEAD,
  PATCH;

}
