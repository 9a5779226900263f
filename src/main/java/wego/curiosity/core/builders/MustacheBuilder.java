/*
 * Gathers template variables from a search, a trip and single values into one map, then renders a
 * Mustache template with that map when toString is called. Every setter returns the builder, so
 * calls can be chained in any order. setMustache must be called before toString.
 */
package wego.curiosity.core.builders;

import com.github.mustachejava.Mustache;
import com.google.common.collect.Maps;

import java.io.StringWriter;
import java.util.Map;

import org.joda.time.format.DateTimeFormatter;

import wego.curiosity.core.models.CuriositySearch;
import wego.mothership.core.models.Trip;

public class MustacheBuilder {

    public MustacheBuilder() {
    }

    private Mustache mustache;
    public MustacheBuilder setMustache(Mustache mustache) {
        this.mustache = mustache;
        return this;
    }

    private Map<String, Object> params = Maps.newHashMap();

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * A null value is skipped, so the key stays absent or keeps its earlier value, and the
     * template treats an absent key as missing. A repeated name overwrites the earlier value.
     */
    public MustacheBuilder setParam(String name, Object object) {
        if (object != null)
            params.put(name, object);
        return this;
    }

    public MustacheBuilder setSearch(CuriositySearch search) {

        setParam("adults_count", search.getAdultsCount());
        setParam("children_count", search.getChildrenCount());
        setParam("has_children", search.hasChildren());
        setParam("passenger_count", search.getPassengersCount());

        return this;
    }

    public MustacheBuilder setTrip(Trip trip, DateTimeFormatter dateFormatter) {

        setParam("departure_code", trip.getDepartureCode());
        setParam("arrival_code", trip.getArrivalCode());
        setParam("is_roundtrip", trip.isRoundtrip());
        setParam("outbound_date", dateFormatter.print(trip.getOutboundDate()));
        // inbound_date is set only for round trips, so a one-way template never sees an inbound
        // date.
        if (trip.isRoundtrip())
            setParam("inbound_date", dateFormatter.print(trip.getInboundDate()));

        return this;
    }

    public MustacheBuilder setCabinName(String cabinNames) {

        setParam("cabin", cabinNames);

        return this;
    }

    public MustacheBuilder setTripType(Trip trip, String oneway, String roundtrip) {

        // Uses the caller's one-way label when the trip is one-way and the round-trip label
        // otherwise.
        setParam("trip_type", trip.isOneway() ? oneway : roundtrip);

        return this;
    }

    @Override
    public String toString() {
        // Renders the current params into a new writer each time; if no template was set, the null
        // mustache throws NullPointerException.
        return mustache.execute(new StringWriter(), params).toString();
    }
}
