/*
 * Mutable, chainable holder for one deeplink request. It carries fare, search and trip ids next to
 * their resolved objects, plus locale, currency, user country and a loose parameter map. Every
 * setter returns this so calls can be chained. setRoute checks an "XXX-YYY" route against an
 * airport-code map that is loaded once per class, and only stores the two codes when both are
 * known. addError feeds a concurrent set of distinct error texts and an atomic counter, so errors
 * can be recorded from several threads at once.
 */
package wego.curiosity.core.models;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wego.core.builders.NoDefaultReflectionToStringBuilder;
import wego.mothership.core.datasources.LocationDatasource;

public class DeeplinkQuery {

  private static Logger logger = LoggerFactory.getLogger(DeeplinkQuery.class);

  private String fareId;
  private String outboundFareId;
  private String inboundFareId;
  private CuriosityFare outboundFare;
  private CuriosityFare inboundFare;
  private String searchId;
  private String tripId;
  private CuriosityFare fare;
  private CuriositySearch search;
  private CuriosityTrip trip;
  private String providerCode;
  private String countrySiteCode;
  private String locale;
  private String currencyCode;
  private String userCountryCode;
  /**
   * Stays null until getParams is first called; that method creates the map and keeps it.
   */
  private Map<String, Object> params;
  private String tsCode;
  private String sessionId;

  public String getFareId() {
    return this.fareId;
  }

  public DeeplinkQuery setFareId(String fareId) {
    this.fareId = fareId;
    return this;
  }

  public String getOutboundFareId() {
    return outboundFareId;
  }

  public DeeplinkQuery setOutboundFareId(String outboundFareId) {
    this.outboundFareId = outboundFareId;
    return this;
  }

  public String getInboundFareId() {
    return inboundFareId;
  }

  public DeeplinkQuery setInboundFareId(String inboundFareId) {
    this.inboundFareId = inboundFareId;
    return this;
  }

  public CuriosityFare getOutboundFare() {
    return outboundFare;
  }

  public DeeplinkQuery setOutboundFare(CuriosityFare outboundFare) {
    this.outboundFare = outboundFare;
    return this;
  }

  public CuriosityFare getInboundFare() {
    return inboundFare;
  }

  public DeeplinkQuery setInboundFare(CuriosityFare inboundFare) {
    this.inboundFare = inboundFare;
    return this;
  }

  public String getSearchId() {
    return this.searchId;
  }

  public DeeplinkQuery setSearchId(String searchId) {
    this.searchId = searchId;
    return this;
  }

  public String getTripId() {
    return this.tripId;
  }

  public DeeplinkQuery setTripId(String tripId) {
    this.tripId = tripId;
    return this;
  }

  public CuriosityFare getFare() {
    return this.fare;
  }

  public DeeplinkQuery setFare(CuriosityFare fare) {
    this.fare = fare;
    return this;
  }

  public CuriositySearch getSearch() {
    return this.search;
  }

  public DeeplinkQuery setSearch(CuriositySearch search) {
    this.search = search;
    return this;
  }

  public CuriosityTrip getTrip() {
    return this.trip;
  }

  public DeeplinkQuery setTrip(CuriosityTrip trip) {
    this.trip = trip;
    return this;
  }

  public String getProviderCode() {
    return this.providerCode;
  }

  public DeeplinkQuery setProviderCode(String providerCode) {
    this.providerCode = providerCode;
    return this;
  }

  public String getCountrySiteCode() {
    return countrySiteCode;
  }

  public DeeplinkQuery setCountrySiteCode(String countrySiteCode) {
    this.countrySiteCode = countrySiteCode;
    return this;
  }

  public String getLocale() {
    return locale;
  }

  public DeeplinkQuery setLocale(String locale) {
    this.locale = locale;
    return this;
  }

  /**
   * substringBefore returns the part before the first hyphen: "en-US" gives "en". A locale with no
   * hyphen is returned whole, and a null locale gives null.
   */
  public String getLanguageCode() {
    return StringUtils.substringBefore(locale, "-");
  }

  public String getCurrencyCode() {
    return currencyCode;
  }

  public DeeplinkQuery setCurrencyCode(String currencyCode) {
    this.currencyCode = currencyCode;
    return this;
  }

  public String getUserCountryCode() {
    return userCountryCode;
  }

  public DeeplinkQuery setUserCountryCode(String userCountryCode) {
    this.userCountryCode = userCountryCode;
    return this;
  }

  public Map<String, Object> getParams() {
    // Creates the map on the first call and stores it, so callers can put entries straight into
    // the returned map without a null check.
    return this.params == null ? (this.params = Maps.newHashMap()) : this.params;
  }

  public String getParamString(String key) {
    // Returns null both when the key is missing and when it maps to null; any other value is
    // turned into text with toString.
    Object param = getParams().get(key);
    return param == null ? null : param.toString();
  }

  public DeeplinkQuery setTsCode(final String tsCode) {
    this.tsCode = tsCode;
    return this;
  }

  public String getTsCode() {
    return tsCode;
  }

  public DeeplinkQuery setSessionId(String sessionId) {
    this.sessionId = sessionId;
    return this;
  }

  public String getSessionId() {
    return sessionId;
  }

  /**
   * Read once when the class is initialised, so LocationDatasource must be usable at that point.
   * Only its keys are used, as the set of known airport codes.
   */
  private static final Map<String, String> AIRPORT_CODES =
    LocationDatasource.get().getAirportCodes();
  private String departureAirportCode;
  private String arrivalAirportCode;


  /**
   * Invalid input is only logged: the method still returns this and leaves any earlier departure
   * and arrival codes unchanged. For example, "SIN-BKK" sets departure SIN and arrival BKK,
   * provided both are keys in AIRPORT_CODES.
   */
  public DeeplinkQuery setRoute(String route) {
    if (logger.isDebugEnabled()) logger.debug("Setting [route={}]", route);
    if (StringUtils.isEmpty(route)) {
      logger.warn("Route should not be empty");
    } else {
      // String.split drops trailing empty parts, so "SIN-" yields one element and "SIN-BKK-HKG"
      // yields three; both fail the length check below.
      String[] airportCodes = route.split("-");
      if (airportCodes.length != 2) {
        logger.warn("Route doesn't look like XXX-YYY [route={}]", route);
      } else if (!(AIRPORT_CODES.containsKey(airportCodes[0])
        && AIRPORT_CODES.containsKey(airportCodes[1]))) {
        logger.warn("Airport codes are not in LocationDatasource [route={}]", route);
      } else {
        departureAirportCode = airportCodes[0];
        arrivalAirportCode = airportCodes[1];
      }
    }
    if (logger.isDebugEnabled()) logger.debug("Set route");
    return this;
  }

  public String getDepartureAirportCode() {
    return departureAirportCode;
  }

  public String getArrivalAirportCode() {
    return arrivalAirportCode;
  }

  public ToStringBuilder inspect() {
    return new NoDefaultReflectionToStringBuilder(this);
  }

  @Override public String toString() {
    return inspect().toString();
  }

  /**
   * Goes up on every addError call, duplicates included, while errors keeps each distinct text
   * only once, so this count can be larger than errors.size().
   */
  private final AtomicInteger errorsCount = new AtomicInteger();

  public AtomicInteger getErrorsCount() {
    return errorsCount;
  }

  /**
   * A set view over a concurrent map, so adds from several threads need no outside locking.
   */
  private final Collection<String> errors =
    Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  public Collection<String> getErrors() {
    return errors;
  }

  public void addError(final Throwable e) {
    // Builds text such as "java.io.IOException#message[timeout]"; StringUtils.join writes a null
    // message as empty, giving "#message[]".
    errors.add(StringUtils.join(e.getClass().getName(), "#message[", e.getMessage(), "]"));
    errorsCount.incrementAndGet();
  }
}
