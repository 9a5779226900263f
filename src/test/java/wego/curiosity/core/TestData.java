/*
 * Shared fixtures for the tests. One method loads the currency, location and airline datasources
 * from JSON test resources. Factory methods turn compact strings such as "SIN-KUL", "SG-MY" and
 * "SQ 106" into searches, trips, segments and fares. Every date is offset from one fixed DATE, so
 * tests can state exact expected times.
 */
package wego.curiosity.core;

import com.google.common.collect.Lists;

import org.joda.time.DateTime;

import wego.core.helpers.FileHelper;
import wego.curiosity.core.models.CuriosityFare;
import wego.curiosity.core.models.CuriositySearch;
import wego.curiosity.core.models.CuriositySegment;
import wego.curiosity.core.models.CuriosityTrip;
import wego.mothership.core.datasources.Datasources;
import wego.mothership.core.enums.Cabin;

/** The datasources, controller, searches, trips and fares the tests share. */
public class TestData {

    /**
     * Midnight on a fixed day, so offsets give exact values: DATE.plusHours(23) is 23:00 on 20
     * December.
     */
    public static final DateTime DATE = new DateTime(2026, 12, 20, 0, 0);

    /**
     * Files resolve relative to TestData's class. Call this before any code that looks up a
     * country, an airline or a rate. For example, TripBuilder gets SG for SIN from the location
     * data.
     */
    public static void loadDatasources() throws Exception {
        Datasources.setUpCurrencyDatasource(FileHelper.getFile("datasources/currencies.json", TestData.class));
        Datasources.setUpLocationDatasource(FileHelper.getFile("datasources/locations.json", TestData.class));
        Datasources.setUpAirlineDatasource(FileHelper.getFile("datasources/airlines.json", TestData.class));
    }

    /** Provider "tt"; the SG site searches under the POS "sg". */
    public static class TestController extends Controller {
        /**
         * Tests set this public flag directly. It starts false.
         */
        public boolean onlyAirportSupported;

        public TestController() {
            super("tt");
        }

        @Override
        public String getPosProviderCode(CuriositySearch search) {
            // Only the exact site code "SG" maps to "sg". A null site code makes "SG".equals
            // return false rather than throw, so it falls through to the superclass.
            return "SG".equals(search.getCountrySiteCode()) ? "sg" : super.getPosProviderCode(search);
        }

        @Override
        protected boolean isOnlyAirportSupported() {
            return onlyAirportSupported;
        }
    }

    public static CuriositySearch search(CuriosityTrip... trips) {
        // The trips go into a new mutable list, so calling with no arguments gives an empty list.
        // The children count is left at its default.
        CuriositySearch search = new CuriositySearch();
        search.setId("search-1");
        search.setCreatedAt(DateTime.now());
        search.setAdultsCount(1);
        search.setCabin(Cabin.economy);
        search.setTrips(Lists.newArrayList(trips));
        return search;
    }

    /** A oneway trip on DATE, or a roundtrip back days after when given. */
    public static CuriosityTrip trip(String route, String countries, int... inboundAfterDays) {
        CuriosityTrip trip = new CuriosityTrip();
        trip.setId(route);
        // The route must be "AAA-BBB". The character at index 3 is skipped, and the arrival is
        // everything after it.
        trip.setDepartureCode(route.substring(0, 3));
        trip.setArrivalCode(route.substring(4));
        trip.setDepartureCountryCode(countries.substring(0, 2));
        trip.setArrivalCountryCode(countries.substring(3));
        trip.setOutboundDate(DATE);
        // Only the first extra argument is used. trip("SIN-KUL", "SG-MY", 3) leaves on 20 December
        // and returns on 23 December.
        if (inboundAfterDays.length > 0) {
            trip.setInboundDate(DATE.plusDays(inboundAfterDays[0]));
        }
        return trip;
    }

    /** A segment "SQ 106 SIN-KUL" leaving at departure and lasting minutes. */
    public static CuriositySegment segment(String flight, String route, DateTime departure, int minutes) {
        CuriositySegment segment = new CuriositySegment();
        // A flight with no space makes the index-1 lookup on the next line throw
        // ArrayIndexOutOfBoundsException.
        segment.setAirlineCode(flight.split(" ")[0]);
        segment.setFlightNumber(flight.split(" ")[1]);
        segment.setDepartureCode(route.substring(0, 3));
        segment.setArrivalCode(route.substring(4));
        segment.setDepartureTime(departure);
        // Arrival is departure plus the duration. Sixty minutes after DATE plus 23 hours lands at
        // midnight the next day.
        segment.setArrivalTime(departure.plusMinutes(minutes));
        return segment;
    }

    public static CuriosityFare fare(double price, String currencyCode, CuriositySegment... outboundSegments) {
        CuriosityFare fare = new CuriosityFare();
        fare.setPrice(price);
        fare.setCurrencyCode(currencyCode);
        // Only outbound segments are set.
        fare.setOutboundSegments(Lists.newArrayList(outboundSegments));
        return fare;
    }
}
