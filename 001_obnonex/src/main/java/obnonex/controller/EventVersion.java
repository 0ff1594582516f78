/*
 * Lists the event format versions; V1 is the only one.
 */
package obnonex.controller;

public enum EventVersion {
    V1;
}
