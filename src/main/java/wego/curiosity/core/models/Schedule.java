/*
 * Route holder with departure and arrival codes; setters return this, so a schedule is built in
 * one chain, as in new Schedule().setDepartureCode(a).setArrivalCode(b).
 */
package wego.curiosity.core.models;

public class Schedule {

    private String departureCode;
    public String getDepartureCode() {
        return departureCode;
    }
    public Schedule setDepartureCode(String departureCode) {
        this.departureCode = departureCode;
        return this;
    }

    private String arrivalCode;
    public String getArrivalCode() {
        return arrivalCode;
    }
    public Schedule setArrivalCode(String arrivalCode) {
        this.arrivalCode = arrivalCode;
        return this;
    }
}
