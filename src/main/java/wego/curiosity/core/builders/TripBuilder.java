/*
 * Builds a trip from a schedule's departure and arrival codes, looking up each airport's country
 * code in the shared location data. The outbound date is seven days from now and the inbound date
 * fourteen days from now, a one-week stay.
 */
package wego.curiosity.core.builders;

import org.joda.time.DateTime;

import wego.curiosity.core.models.CuriosityTrip;
import wego.curiosity.core.models.Schedule;
import wego.mothership.core.datasources.LocationDatasource;

public class TripBuilder {

    public CuriosityTrip build(Schedule schedule){

        CuriosityTrip trip = new CuriosityTrip();

        trip.setDepartureCountryCode(LocationDatasource.get().getAirports().get(schedule.getDepartureCode()).getCountryCode());
        trip.setArrivalCountryCode(LocationDatasource.get().getAirports().get(schedule.getArrivalCode()).getCountryCode());
        trip.setDepartureCode(schedule.getDepartureCode());
        trip.setArrivalCode(schedule.getArrivalCode());
        trip.setOutboundDate(DateTime.now().plusDays(7));
        trip.setInboundDate(DateTime.now().plusDays(14));

        return trip;
    }
}
