/*
 * Jackson view exposing four sets of route strings. Each set is written as a JSON array under its
 * own snake_case key.
 */
package wego.curiosity.core.views;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import wego.core.views.AsJson;

public interface RoutesAsJson extends AsJson {
  @JsonProperty("no_airport_routes")
  Set<String> getNoAirportRoutes();
  
  @JsonProperty("no_country_routes")
  Set<String> getNoCountryRoutes();
  
  @JsonProperty("airport_routes")
  Set<String> getAirportRoutes();
  
  @JsonProperty("country_routes")
  Set<String> getCountryRoutes();
}
