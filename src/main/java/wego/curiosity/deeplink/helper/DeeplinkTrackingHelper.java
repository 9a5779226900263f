/*
 * Builds deeplink tracking query parameters from a DeeplinkQuery. Each public map method passes a
 * different parameter name to the private overload. That overload pairs the name with one shared
 * value built by the public String method, so every map holds exactly one entry with the same
 * value under a different key. The maps returned are mutable HashMaps, so callers can add further
 * parameters.
 */
package wego.curiosity.deeplink.helper;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang3.StringUtils;

import wego.curiosity.core.models.DeeplinkQuery;

public final class DeeplinkTrackingHelper {
  private DeeplinkTrackingHelper() {
  }

  public static Map<String, String> getAffiliateFutureParam(DeeplinkQuery deeplinkQuery) {
    return getDefaultTrackingParam(deeplinkQuery, "tracking");
  }

  public static Map<String, String> getAffiliateWindowParam(DeeplinkQuery deeplinkQuery) {
    return getDefaultTrackingParam(deeplinkQuery, "clickref");
  }

  public static Map<String, String> getCommissionJunctionParam(DeeplinkQuery deeplinkQuery) {
    return getDefaultTrackingParam(deeplinkQuery, "sid");
  }
  
  /**
   * The value is session id, then "::", then ts code; a null session id or a blank ts code becomes
   * empty. For example, session "abc" with a blank ts code gives "abc::" before it is URI-encoded
   * for the authority component.
   */
  public static String getDefaultTrackingParam(DeeplinkQuery deeplinkQuery) {
    String wegoSessionId = deeplinkQuery.getSessionId();
    String tsCode = deeplinkQuery.getTsCode();

    try {
      return URIUtil
          .encodeWithinAuthority((wegoSessionId != null ? wegoSessionId : "") + "::" + (StringUtils.isBlank(tsCode) ? "" : tsCode));
    } catch (URIException e) {
      return (wegoSessionId != null ? wegoSessionId : "") + "::" + (StringUtils.isBlank(tsCode) ? "" : tsCode);
    }
  }

  /**
   * ImmutableMap.of rejects null values, but the value here is always a non-null concatenated
   * string; copying it into a HashMap makes the single-entry result mutable.
   */
  private static HashMap<String, String> getDefaultTrackingParam(DeeplinkQuery deeplinkQuery, String paramName) {
    return Maps.newHashMap(ImmutableMap.of(paramName, getDefaultTrackingParam(deeplinkQuery)));
  }

  public static Map<String, String> getLinkShareParam(DeeplinkQuery deeplinkQuery) {
    return getDefaultTrackingParam(deeplinkQuery, "ul");
  }

  public static Map<String, String> getPublicIdeasParam(DeeplinkQuery deeplinkQuery) {
    return getDefaultTrackingParam(deeplinkQuery, "cb");
  }

  public static Map<String, String> getTradeDoublerParam(DeeplinkQuery deeplinkQuery) {
    return getDefaultTrackingParam(deeplinkQuery, "epi2");
  }

  public static Map<String, String> getWebGainsParam(DeeplinkQuery deeplinkQuery) {
    return getDefaultTrackingParam(deeplinkQuery, "clickreference");
  }
}
