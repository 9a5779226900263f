/*
 * Jackson view of one HTTP request. ALWAYS inclusion writes every property, even a null url,
 * method or post_params, so the output always has the same four keys.
 */
package wego.curiosity.core.views;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ning.http.client.FluentStringsMap;

import wego.core.views.AsJson;

@JsonInclude(JsonInclude.Include.ALWAYS)
public interface RequestAsJson extends AsJson {
  @JsonProperty("url")
  String getUrl();

  @JsonProperty("method")
  String getMethod();
  
  @JsonProperty("post_params")
  FluentStringsMap getPostParams();
  
  @JsonProperty("delay")
  int getDelay();
}
