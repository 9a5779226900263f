/*
 * Request builder on the async HTTP client that URL-encodes query values when it is given a full
 * URL. It also turns the built client request into the model's own Request object. The
 * constructors without a rawUrl argument default to the raw-URL setting true, and the no-argument
 * constructor also uses GET. setUrl(url, true) passes the URL through unchanged, while setUrl(url)
 * re-encodes its query values first.
 */
package wego.curiosity.core.models;

import com.google.common.collect.Maps;
import com.ning.http.client.FluentStringsMap;
import com.ning.http.client.RequestBuilderBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DeeplinkRequestBuilder extends RequestBuilderBase<DeeplinkRequestBuilder> {

  public DeeplinkRequestBuilder() {
    // The third argument is the base builder's raw-URL flag; here it is fixed to true.
    super(DeeplinkRequestBuilder.class, "GET", true);
  }

  public DeeplinkRequestBuilder(boolean rawUrl) {
    super(DeeplinkRequestBuilder.class, "GET", rawUrl);
  }

  public DeeplinkRequestBuilder(RequestMethod method, boolean rawUrl) {
    super(DeeplinkRequestBuilder.class, method.toString(), rawUrl);
  }

  public DeeplinkRequestBuilder(RequestMethod method) {
    super(DeeplinkRequestBuilder.class, method.name(), true);
  }

  public DeeplinkRequestBuilder addQueryParameter(String name, String value) {
    return super.addQueryParameter(name, value);
  }

  public DeeplinkRequestBuilder setUrl(String url) {
    String[] processedUrl = url.split("\\?", 2);

    StringBuilder finalUrl = new StringBuilder();
    String path = processedUrl[0];
    String query = null;
    if (processedUrl.length > 1) {
      query = processedUrl[1];
    }
    try {
      finalUrl.append(path);
      if (StringUtils.isNotEmpty(query)) {
        finalUrl.append("?");
            String[] params = query.split("&");
            for(String param : params) {
              // The name ends at the first "=" and the value is everything after it, so "a=b=c"
              // encodes its value "b=c" as "b%3Dc".
              String name = param.contains("=") ? param.substring(0, param.indexOf("=")) : param;
              String value = param.contains("=") ? param.substring(param.indexOf("=") + 1) : null;
              finalUrl.append(name);
              if (param.contains("=")) {
                finalUrl.append("=");
              }
              if (StringUtils.isNotEmpty(value)) {
                finalUrl.append(URLEncoder.encode(value, "UTF-8"));
              }
              finalUrl.append("&");
            }
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return super.setUrl(finalUrl.toString());
  }

  public DeeplinkRequestBuilder setUrl(String url, boolean rawUrl) {
    if (rawUrl) {
      return super.setUrl(url);
    } else {
      return setUrl(url);
    }
  }

  /**
   * Copies the method, then either the raw or the encoded URL, and the first value of each
   * parameter in insertion order. RequestMethod.valueOf throws IllegalArgumentException for any
   * method other than GET or POST.
   */
  public Request get(boolean encoded) {
    Request request = new Request();
    com.ning.http.client.Request r = this.build();

    request.setMethod(RequestMethod.valueOf(r.getMethod()));
    request.setUrl(!encoded ? r.getRawUrl() : r.getUrl());

    Map<String, String> postParams = Maps.newLinkedHashMap();
    FluentStringsMap params = r.getParams();
    if (params != null) {
      for (String paramKey : params.keySet()) {
        // Only the first value of each key is kept: a key "a" with values ["1","2"] maps to "1".
        postParams.put(paramKey, params.get(paramKey).get(0));
      }
      request.setPostParams(postParams);
    }
    return request;
  }

  public Request get() {
    return this.get(false);
  }
}
