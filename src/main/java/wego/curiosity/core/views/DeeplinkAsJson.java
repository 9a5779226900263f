/*
 * Jackson view of a deeplink: the list of requests, plus provider and tracking-provider codes,
 * each written under its snake_case key.
 */
package wego.curiosity.core.views;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import wego.core.views.AsJson;
import wego.curiosity.core.models.Request;

public interface DeeplinkAsJson extends AsJson {
  @JsonProperty("requests")
  List<Request> getRequests();

  @JsonProperty("provider_code")
  String getProviderCode();

  @JsonProperty("tracking_provider_code")
  String getTrackingProviderCode();
}
