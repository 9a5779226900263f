/*
 * HTTP methods a request can use; DeeplinkRequestBuilder.get maps methods here through valueOf.
 */
package wego.curiosity.core.models;

public enum RequestMethod {
  GET,
  POST
}
