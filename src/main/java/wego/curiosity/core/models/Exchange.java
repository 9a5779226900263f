/*
 * Per-call context that carries a trip, its parser, the HTTP request and response, and a loose
 * parameter map through processing. Setters return this for chaining. The point-of-sale config is
 * kept in the parameter map under "pos_config" rather than in a field of its own. The copy
 * constructor carries over only the trip and a shallow copy of the parameters.
 */
package wego.curiosity.core.models;

import com.google.common.collect.Maps;
import com.ning.http.client.Response;
import com.typesafe.config.Config;

import java.util.Map;

import wego.curiosity.core.Parser;

public class Exchange {

  private CuriosityTrip trip;
  private Parser parser;
  private com.ning.http.client.Request request;
  private Response response;
  private Map<String, Object> params;

  public CuriosityTrip getTrip() {
    return trip;
  }

  public Exchange setTrip(CuriosityTrip trip) {
    this.trip = trip;
    return this;
  }

  public Parser getParser() {
    return parser;
  }

  public Exchange setParser(Parser parser) {
    this.parser = parser;
    return this;
  }

  public com.ning.http.client.Request getRequest() {
    return request;
  }

  public Exchange setRequest(com.ning.http.client.Request request) {
    this.request = request;
    return this;
  }

  public Response getResponse() {
    return response;
  }

  public Exchange setResponse(Response response) {
    this.response = response;
    return this;
  }

  public Map<String, Object> getParams() {
    if (params == null) {
      params = Maps.newHashMap();
    }

    return params;
  }

  public Exchange setParams(Map<String, Object> params) {
    this.params = params;
    return this;
  }

  public Exchange setParam(String key, Object value) {
    this.getParams().put(key, value);
    return this;
  }

  public Object getParam(String key) {
    if (this.getParams() == null) {
      return null;
    }

    return this.getParams().get(key);
  }

  /**
   * Reads the field directly, so unlike getParam it does not create the map. The cast is
   * unchecked, so a wrong type surfaces as a ClassCastException where the caller assigns the
   * result.
   */
  public <T> T getParamObject(String key) {
    if (this.params != null) {
      return (T) this.params.get(key);
    }

    return null;
  }

  public Exchange setPosConfig(Config config) {
    this.setParam("pos_config", config);
    return this;
  }

  public Config getPosConfig() {
    // Throws ClassCastException if something other than a Config was stored under "pos_config".
    return (Config) this.getParam("pos_config");
  }

  public Exchange(Exchange exchange) {
    // Parser, request and response are not copied; the new exchange starts with those set to null.
    this(exchange.trip);
    if (exchange.params != null) {
      // A new map, so puts on the copy do not reach the source; the values themselves are still
      // shared.
      this.params = Maps.newHashMap(exchange.getParams());
    }
  }

  public Exchange(CuriosityTrip trip) {
    this.trip = trip;
  }
}
