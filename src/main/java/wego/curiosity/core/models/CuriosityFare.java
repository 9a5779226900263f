/*
 * A fare that carries its flight segments, split into outbound and inbound legs. newFromTrip
 * starts a fare stamped with the trip's id. The derived getters give a leg's first departure code
 * and last arrival code, and return null when the leg's list is null or empty.
 */
package wego.curiosity.core.models;

import java.util.List;

import wego.mothership.core.models.Fare;

public class CuriosityFare extends Fare {

    public static CuriosityFare newFromTrip(CuriosityTrip trip) {
        CuriosityFare fare = new CuriosityFare();
        fare.setTripId(trip.getId());
        return fare;
    }

    /**
     * Starts null; getOutboundSegmentsCount treats null as zero segments.
     */
    private List<CuriositySegment> outboundSegments;
    public List<CuriositySegment> getOutboundSegments() {
        return outboundSegments;
    }
    public void setOutboundSegments(List<CuriositySegment> outboundSegments) {
        this.outboundSegments = outboundSegments;
    }
    public int getOutboundSegmentsCount() {
        return outboundSegments == null ? 0 : outboundSegments.size();
    }
    /**
     * A leg of segments A-B then B-C gives departure A from the first segment here and arrival C
     * from the last one below.
     */
    public String getOutboundDepartureCode() {
        return getOutboundSegmentsCount() == 0 ? null : outboundSegments.get(0).getDepartureCode();
    }
    public String getOutboundArrivalCode() {
        return getOutboundSegmentsCount() == 0 ? null
                : outboundSegments.get(outboundSegments.size() - 1).getArrivalCode();
    }

    private List<CuriositySegment> inboundSegments;
    public List<CuriositySegment> getInboundSegments() {
        return inboundSegments;
    }
    public void setInboundSegments(List<CuriositySegment> inboundSegments) {
        this.inboundSegments = inboundSegments;
    }
    /**
     * Same rule as outbound: a null or empty inbound list gives null instead of throwing.
     */
    public String getInboundDepartureCode() {
        return inboundSegments == null || inboundSegments.isEmpty() ? null : inboundSegments.get(0).getDepartureCode();
    }
    public String getInboundArrivalCode() {
        return inboundSegments == null || inboundSegments.isEmpty() ? null
                : inboundSegments.get(inboundSegments.size() - 1).getArrivalCode();
    }
}
