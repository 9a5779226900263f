/*
 * A trip specialised for searching: it collects its fares in a concurrent queue beside an atomic
 * counter, keeps a cache key and period, and marks whether it must be searched as one-ways.
 * newFromTrip copies the route fields under new codes. newOutboundTrip drops the return date,
 * newInboundTrip swaps the two ends and departs on the return date, and newAirportOnlyTrip clears
 * the city flags. Fares, counter and cache fields are never copied, so each derived trip starts
 * with none.
 */
package wego.curiosity.core.models;

import com.google.common.collect.Queues;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.Period;

import wego.mothership.core.models.Trip;

public class CuriosityTrip extends Trip {

    /**
     * A lock-free concurrent queue that takes adds from several threads without external locking.
     */
    private final Collection<CuriosityFare> fares = Queues.newConcurrentLinkedQueue();
    public Collection<CuriosityFare> getFares() {
        return fares;
    }

    /**
     * A separate AtomicInteger, so concurrent increments are not lost; nothing here ties it to the
     * queue's size.
     */
    private final AtomicInteger faresCount = new AtomicInteger();
    public AtomicInteger getFaresCount() {
        return faresCount;
    }

    private String cacheKey;
    public String getCacheKey() {
        return cacheKey;
    }
    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    private Period cachePeriod;
    public Period getCachePeriod() {
        return cachePeriod;
    }
    public void setCachePeriod(Period cachePeriod) {
        this.cachePeriod = cachePeriod;
    }

    // the provider only searches this trip as oneways
    private boolean onewayOnly;
    public boolean isOnewayOnly() {
        return onewayOnly;
    }
    public void setOnewayOnly(boolean onewayOnly) {
        this.onewayOnly = onewayOnly;
    }

    /**
     * Static form that fits a predicate or method reference, e.g. CuriosityTrip::isOnewayOnly when
     * filtering trips.
     */
    public static boolean isOnewayOnly(CuriosityTrip trip) {
        return trip.isOnewayOnly();
    }

    public static CuriosityTrip newOutboundTrip(CuriosityTrip trip) {
        CuriosityTrip newTrip = newFromTrip(trip, trip.getDepartureCode(), trip.getArrivalCode());
        // Clearing the inbound date is what makes the copy a one-way trip.
        newTrip.setInboundDate(null);
        return newTrip;
    }

    public static CuriosityTrip newInboundTrip(CuriosityTrip trip) {
        // A trip A to B, out on d1 and back on d2, becomes B to A departing on d2 with no inbound
        // date. Country codes and city flags are swapped below because newFromTrip copied them in
        // the original direction.
        CuriosityTrip newTrip = newFromTrip(trip, trip.getArrivalCode(), trip.getDepartureCode());
        newTrip.setDepartureCountryCode(trip.getArrivalCountryCode());
        newTrip.setArrivalCountryCode(trip.getDepartureCountryCode());
        newTrip.setDepartureCity(trip.isArrivalCity());
        newTrip.setArrivalCity(trip.isDepartureCity());
        newTrip.setOutboundDate(trip.getInboundDate());
        newTrip.setInboundDate(null);
        return newTrip;
    }

    public static CuriosityTrip newFromTrip(CuriosityTrip trip, String departureCode, String arrivalCode) {
        CuriosityTrip newTrip = new CuriosityTrip();
        // The id is kept, so the outbound and inbound halves share their parent's id.
        newTrip.setId(trip.getId());
        newTrip.setDepartureCode(departureCode);
        newTrip.setArrivalCode(arrivalCode);
        newTrip.setDepartureCountryCode(trip.getDepartureCountryCode());
        newTrip.setArrivalCountryCode(trip.getArrivalCountryCode());
        newTrip.setDepartureCity(trip.isDepartureCity());
        newTrip.setArrivalCity(trip.isArrivalCity());
        newTrip.setOutboundDate(trip.getOutboundDate());
        newTrip.setInboundDate(trip.getInboundDate());
        // The one-way flag carries over, so derived trips keep the same search mode.
        newTrip.setOnewayOnly(trip.isOnewayOnly());
        return newTrip;
    }

    public static CuriosityTrip newAirportOnlyTrip(CuriosityTrip trip, String departureCode, String arrivalCode) {
        CuriosityTrip newTrip = newFromTrip(trip, departureCode, arrivalCode);
        // Both ends become plain airports, whatever the source trip's flags were.
        newTrip.setDepartureCity(false);
        newTrip.setArrivalCity(false);
        return newTrip;
    }
}
