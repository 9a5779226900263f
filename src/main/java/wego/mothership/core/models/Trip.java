/*
 * Holds one requested flight, oneway or round trip: departure and arrival codes with their country
 * codes, a flag for each end saying it is a city rather than an airport, an outbound date and an
 * optional inbound date. The inbound date alone decides roundtrip versus oneway. createKey joins
 * the codes and the two dates into a colon-separated key, and toString prints that key after the
 * id. The airport getters only negate the city flags, so an end can never be both a city and an
 * airport, or neither.
 */
package wego.mothership.core.models;

import com.google.common.base.Joiner;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class Trip {

    private String id;
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    private String departureCode;
    public String getDepartureCode() {
        return departureCode;
    }
    public void setDepartureCode(String departureCode) {
        this.departureCode = departureCode;
    }

    private String arrivalCode;
    public String getArrivalCode() {
        return arrivalCode;
    }
    public void setArrivalCode(String arrivalCode) {
        this.arrivalCode = arrivalCode;
    }

    private String departureCountryCode;
    public String getDepartureCountryCode() {
        return departureCountryCode;
    }
    public void setDepartureCountryCode(String departureCountryCode) {
        this.departureCountryCode = departureCountryCode;
    }

    private String arrivalCountryCode;
    public String getArrivalCountryCode() {
        return arrivalCountryCode;
    }
    public void setArrivalCountryCode(String arrivalCountryCode) {
        this.arrivalCountryCode = arrivalCountryCode;
    }

    /**
     * False by default, so a new Trip treats both ends as airports until a setter says otherwise.
     */
    private boolean departureCity;
    public boolean isDepartureCity() {
        return departureCity;
    }
    public boolean isDepartureAirport() {
        return !departureCity;
    }
    public void setDepartureCity(boolean departureCity) {
        this.departureCity = departureCity;
    }

    private boolean arrivalCity;
    public boolean isArrivalCity() {
        return arrivalCity;
    }
    public boolean isArrivalAirport() {
        return !arrivalCity;
    }
    public void setArrivalCity(boolean arrivalCity) {
        this.arrivalCity = arrivalCity;
    }

    private DateTime outboundDate;
    public DateTime getOutboundDate() {
        return outboundDate;
    }
    public void setOutboundDate(DateTime outboundDate) {
        this.outboundDate = outboundDate;
    }
    /**
     * Moves the date to midnight in its own zone, keeping the zone; a null date stays null.
     */
    public DateTime getOutboundDateWithZone() {
        return outboundDate == null ? null : outboundDate.withTimeAtStartOfDay();
    }

    // no inbound date = oneway
    private DateTime inboundDate;
    public DateTime getInboundDate() {
        return inboundDate;
    }
    public void setInboundDate(DateTime inboundDate) {
        this.inboundDate = inboundDate;
    }
    public DateTime getInboundDateWithZone() {
        return inboundDate == null ? null : inboundDate.withTimeAtStartOfDay();
    }

    public boolean isRoundtrip() {
        return inboundDate != null;
    }

    public boolean isOneway() {
        return !isRoundtrip();
    }

    /**
     * Missing codes or dates become empty fields rather than "null", so a oneway trip ends in a
     * trailing colon, e.g. "SIN:KUL:<outbound yyyy-MM-dd>:".
     */
    public String createKey() {
        return Joiner.on(":").useForNull("").join(departureCode, arrivalCode, formatDate(outboundDate),
                formatDate(inboundDate));
    }

    /**
     * Prints only the ISO calendar date, yyyy-MM-dd, with no time or zone. A null date passes
     * through as null, so the joiner's empty-string substitute applies.
     */
    private static String formatDate(DateTime date) {
        return date == null ? null : ISODateTimeFormat.date().print(date);
    }

    /**
     * Uses getClass, so a subclass prints its own simple name, e.g.
     * "Trip[<id>:SIN:KUL:<outbound>:]".
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + ":" + createKey() + "]";
    }
}
