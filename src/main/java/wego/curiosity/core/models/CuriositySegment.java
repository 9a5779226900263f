/*
 * Mutable bean for one flight leg: marketing airline and flight number, operating carrier fields,
 * airport codes, and Joda departure and arrival times. getDuration derives the elapsed time
 * between the two instants, and toString lists every field by reflection.
 */
package wego.curiosity.core.models;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CuriositySegment {

    private String airlineCode;
    public String getAirlineCode() {
        return airlineCode;
    }
    public void setAirlineCode(String airlineCode) {
        this.airlineCode = airlineCode;
    }

    private String flightNumber;
    public String getFlightNumber() {
        return flightNumber;
    }
    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    /**
     * The operating carrier values are kept apart from airlineCode and flightNumber; nothing here
     * derives one from the other.
     */
    private String operatingAirlineCode;
    public String getOperatingAirlineCode() {
        return operatingAirlineCode;
    }
    public void setOperatingAirlineCode(String operatingAirlineCode) {
        this.operatingAirlineCode = operatingAirlineCode;
    }

    private String operatingFlightNumber;
    public String getOperatingFlightNumber() {
        return operatingFlightNumber;
    }
    public void setOperatingFlightNumber(String operatingFlightNumber) {
        this.operatingFlightNumber = operatingFlightNumber;
    }

    private String operatingAirlineName;
    public String getOperatingAirlineName() {
        return operatingAirlineName;
    }
    public void setOperatingAirlineName(String operatingAirlineName) {
        this.operatingAirlineName = operatingAirlineName;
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

    /**
     * Joda DateTime keeps its offset, which getDuration relies on to compare real instants.
     */
    private DateTime departureTime;
    public DateTime getDepartureTime() {
        return departureTime;
    }
    public void setDepartureTime(DateTime departureTime) {
        this.departureTime = departureTime;
    }

    private DateTime arrivalTime;
    public DateTime getArrivalTime() {
        return arrivalTime;
    }
    public void setArrivalTime(DateTime arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    /**
     * Duration between the two instants, so offsets count: a departure at 10:00+08:00 and an
     * arrival at 10:30+07:00 give 90 minutes. Joda reads a null instant as now, and an arrival
     * before the departure gives a negative duration.
     */
    public Duration getDuration() {
        return new Duration(departureTime, arrivalTime);
    }

    @Override
    public String toString() {
        // Reflection output includes fields that are null, unlike
        // NoDefaultReflectionToStringBuilder.
        return ToStringBuilder.reflectionToString(this);
    }
}
