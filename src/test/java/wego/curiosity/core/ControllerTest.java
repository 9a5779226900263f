/*
 * Tests a shared controller built from TestData against the "routes" fixtures. It covers loading
 * per-provider route rules and point-of-sale configs, the filtering and rewriting a search goes
 * through before it is performed, the domestic, country, cabin and airport predicates, the cache
 * keys, and the validation and completion of a fare before it is posted. Setup runs once for the
 * class, so every test reads the same controller state, and the one test that sets
 * onlyAirportSupported restores it in a finally block. The fare tests build a fresh search and a
 * fresh fare each time because the check writes into the fare.
 */
package wego.curiosity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static wego.curiosity.core.TestData.DATE;
import static wego.curiosity.core.TestData.fare;
import static wego.curiosity.core.TestData.search;
import static wego.curiosity.core.TestData.segment;
import static wego.curiosity.core.TestData.trip;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Period;
import org.junit.BeforeClass;
import org.junit.Test;

import wego.curiosity.core.exceptions.FareException;
import wego.curiosity.core.exceptions.SegmentException;
import wego.curiosity.core.models.CuriosityFare;
import wego.curiosity.core.models.CuriositySearch;
import wego.curiosity.core.models.CuriositySegment;
import wego.curiosity.core.models.CuriosityTrip;
import wego.curiosity.core.models.Routes;
import wego.mothership.core.enums.Cabin;

public class ControllerTest {

    private static TestData.TestController controller;

    /**
     * Loads point-of-sale configs and then routes, both from fixtures named "routes". It runs once
     * per class, so no test may leave changes on the controller.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        TestData.loadDatasources();
        controller = new TestData.TestController();
        controller.setUpPosConfigs("routes").setUpRoutes("routes");
    }

    /**
     * Writes each trip left in the search as DEP-ARR, adding "/rt" for a roundtrip and "/city"
     * when the departure is a city, so assertions can compare in order the trips a check kept or
     * added; e.g. a city-departure roundtrip from LON gives "LON-SIN/rt/city".
     */
    private static List<String> routes(CuriositySearch search) {
        List<String> routes = Lists.newArrayList();
        for (CuriosityTrip trip : search.getTrips()) {
            routes.add(trip.getDepartureCode() + "-" + trip.getArrivalCode()
                    + (trip.isRoundtrip() ? "/rt" : "") + (trip.isDepartureCity() ? "/city" : ""));
        }
        return routes;
    }

    @Test
    public void routesAndPosConfigsLoadWithFallback() {
        // "my" has no rules of its own and is expected to equal tt's routes, while "sg" has its
        // own airport routes.
        Routes own = controller.getRoutes().get("tt");
        assertEquals(ImmutableSet.of("SIN-*", "KUL-SIN"), own.getAirportRoutes());
        assertEquals(ImmutableSet.of("GB-*"), own.getCountryRoutes());
        assertEquals(ImmutableSet.of("*-PEN"), own.getNoAirportRoutes());
        assertEquals(ImmutableSet.of("GB-TH"), own.getNoCountryRoutes());
        assertEquals(ImmutableSet.of("SIN-KUL"), controller.getRoutesForPosProviderCode("sg").getAirportRoutes());
        assertEquals(own, controller.getRoutesForPosProviderCode("my"));
        assertEquals("sg", controller.getPosConfigs().get("sg").getString("site"));
    }

    @Test
    public void searchCheckAppliesPosConfigAndRouteRules() {
        // With site SG the search takes the sg rules, whose only airport route is SIN-KUL, so the
        // KUL-SIN trip is dropped while the check still passes.
        CuriositySearch search = search(trip("SIN-KUL", "SG-MY"), trip("KUL-SIN", "MY-SG"));
        search.setCountrySiteCode("SG");
        assertTrue(controller.checkSearchBeforePerforming(search));
        assertEquals("sg", search.getPosProviderCode());
        assertEquals("sg", search.getPosConfig().getString("site"));
        assertEquals(Lists.newArrayList("SIN-KUL"), routes(search));

        // no-airport beats SIN-*, no-country beats GB-*, wildcards let the rest through
        search = search(trip("SIN-PEN", "SG-MY"), trip("LHR-BKK", "GB-TH"), trip("LHR-KUL", "GB-MY"),
                trip("SIN-LGW", "SG-GB"));
        assertTrue(controller.checkSearchBeforePerforming(search));
        assertEquals(Lists.newArrayList("LHR-KUL", "SIN-LGW"), routes(search));

        // The only trip matches the *-PEN no-airport rule, and the check is expected to answer
        // false.
        assertFalse(controller.checkSearchBeforePerforming(search(trip("KUL-PEN", "MY-MY"))));
    }

    @Test
    public void searchCheckPreparesTrips() {
        // The third argument gives the trip a return that many days after DATE, as the "/rt" in
        // the city case shows. With onewayOnly set, the check is expected to split it into two
        // oneway trips, the return leg flying out on DATE plus 3 days with its countries swapped.
        CuriosityTrip onewayOnly = trip("SIN-KUL", "SG-MY", 3);
        onewayOnly.setOnewayOnly(true);
        CuriositySearch search = search(onewayOnly);
        assertTrue(controller.checkSearchBeforePerforming(search));
        assertEquals(Lists.newArrayList("SIN-KUL", "KUL-SIN"), routes(search));
        assertEquals(DATE.plusDays(3), search.getTrips().get(1).getOutboundDate());
        assertEquals("MY", search.getTrips().get(1).getDepartureCountryCode());

        // The check is expected to add a SIN-DMK trip after SIN-BKK.
        search = search(trip("SIN-BKK", "SG-TH"));
        assertTrue(controller.checkSearchBeforePerforming(search));
        assertEquals(Lists.newArrayList("SIN-BKK", "SIN-DMK"), routes(search));

        CuriosityTrip cityTrip = trip("LON-SIN", "GB-SG", 7);
        cityTrip.setDepartureCity(true);
        search = search(cityTrip);
        assertTrue(controller.checkSearchBeforePerforming(search));
        assertEquals(Lists.newArrayList("LON-SIN/rt/city"), routes(search));

        // onlyAirportSupported is a field on the shared controller, so finally resets it for the
        // other tests. With it on, the LON city departure is expected to become one trip for LHR
        // and one for LGW in no fixed order, hence the set comparison.
        controller.onlyAirportSupported = true;
        try {
            search = search(cityTrip);
            assertTrue(controller.checkSearchBeforePerforming(search));
            assertEquals(ImmutableSet.of("LHR-SIN/rt", "LGW-SIN/rt"), ImmutableSet.copyOf(routes(search)));
        } finally {
            controller.onlyAirportSupported = false;
        }
    }

    @Test
    public void searchPredicatesAndCacheKeys() {
        // isSearchDomestic needs every trip inside the given country, so the SIN-SIN trip makes
        // this two-trip search non-domestic for MY, while the KUL-PEN search on its own is
        // domestic.
        CuriositySearch search = search(trip("KUL-PEN", "MY-MY"), trip("SIN-SIN", "SG-SG"));
        assertFalse(controller.isSearchDomestic(search, "MY"));
        assertTrue(controller.isSearchDomestic(search(trip("KUL-PEN", "MY-MY")), "MY"));
        assertTrue(controller.isTripDomestic(search.getTrips().get(0), "MY"));
        assertTrue(controller.isTripDomestics(search.getTrips().get(1), ImmutableSet.of("MY", "SG")));
        // Both ends must share one country from the set; SIN-KUL runs from SG to MY and fails even
        // though both countries are listed.
        assertFalse(controller.isTripDomestics(trip("SIN-KUL", "SG-MY"), ImmutableSet.of("MY", "SG")));

        // With site XX, MY matches through the user country; once the site is SG, an either-or
        // check for MY alone is expected to be false.
        search.setCountrySiteCode("XX");
        search.setUserCountryCode("MY");
        assertTrue(controller.isCountrySiteCodeOrUserCountryCode(search, "SG", "MY"));
        assertFalse(controller.isCountrySiteCode(search, "MY"));
        assertTrue(controller.isUserCountryCode(search, "ID", "MY"));
        search.setCountrySiteCode("SG");
        assertFalse(controller.isCountrySiteCodeOrUserCountryCode(search, "MY"));
        assertTrue(controller.isCountrySiteCode(search, "ID", "SG"));

        // The TestData search is expected to be economy, which the cache key below also shows.
        assertTrue(controller.isSearchCabin(search, Cabin.first, Cabin.economy));
        assertFalse(controller.isSearchCabin(search, Cabin.business));

        // The arrival LON is flagged as a city, so isTripAirport matches only the SIN end.
        CuriosityTrip cityTrip = trip("SIN-LON", "SG-GB");
        cityTrip.setArrivalCity(true);
        assertTrue(controller.isTripAirport(cityTrip, "SIN"));
        assertFalse(controller.isTripAirport(cityTrip, "LON"));

        // The trip cache key starts with the Trip key DEP:ARR:outbound:inbound, the empty field
        // being the missing inbound date. Further search fields follow, ending with the cabin.
        assertEquals("SIN:KUL:2026-12-20::1:0:economy", controller.getTripCacheKey(search, trip("SIN-KUL", "SG-MY")));
        assertEquals(search(trip("SIN-KUL", "SG-MY", 2)).createKey(),
                controller.getSearchCacheKey(search(trip("SIN-KUL", "SG-MY", 2))));
        // For this search and a trip with a city end, the expected cache period is two hours.
        assertEquals(Period.hours(2), controller.getTripCachePeriod(search, cityTrip));
    }

    /**
     * Two adults and one child on a SIN-KUL roundtrip returning on DATE plus 3 days, posted under
     * provider tt.
     */
    private static CuriositySearch fareSearch() {
        CuriositySearch search = search(trip("SIN-KUL", "SG-MY", 3));
        search.setAdultsCount(2);
        search.setChildrenCount(1);
        search.setPosProviderCode("tt");
        return search;
    }

    /** SIN-PEN on MH then a longer PEN-KUL on MI; back from SZB, a KUL airport, to SIN on SQ. */
    private static CuriosityFare roundtripFare() {
        // Flight number "MI 0456" with an operating airline set, so the test can see the check
        // strip the number and clear the operating fields.
        CuriositySegment operated = segment("MI 0456", "PEN-KUL", DATE.plusHours(10), 120);
        operated.setOperatingAirlineCode("SilkAir");
        // The price starts at 0 and only per-passenger prices are set, so the price the check
        // writes can be traced.
        CuriosityFare fare = fare(0, "SGD", segment("MH 100", "SIN-PEN", DATE.plusHours(8), 60), operated);
        fare.setInboundSegments(Lists.newArrayList(segment("SQ 107", "SZB-SIN", DATE.plusDays(3).plusHours(9), 60)));
        fare.setPricePerAdult(100);
        fare.setPricePerChild(70);
        return fare;
    }

    @Test
    public void fareCheckCompletesAGoodFare() throws Exception {
        CuriositySearch search = fareSearch();
        CuriosityFare fare = roundtripFare();
        controller.checkFareBeforePosting(search, search.getTrips().get(0), fare);

        assertEquals("SQ", fare.getMarketingAirlineCode());
        // 90 matches the total 2 × 100 + 70 = 270 spread over three travellers; the USD price
        // divides it by the SGD rate of 1.35.
        assertEquals(90, fare.getPrice(), 0.001);
        assertEquals(90 / 1.35, fare.getPriceUsd(), 0.001);
        assertEquals("tt", fare.getProviderCode());
        CuriositySegment operated = fare.getOutboundSegments().get(1);
        // The airline prefix and the leading zero are stripped from "MI 0456", and both operating
        // fields end up null.
        assertEquals("456", operated.getFlightNumber());
        assertNull(operated.getOperatingAirlineCode());
        assertNull(operated.getOperatingAirlineName());
    }

    /**
     * Each call builds a fresh search, so rejected fares share no search state.
     */
    private static void assertRejected(Class<? extends Throwable> exceptionClass, CuriosityFare fare) {
        CuriositySearch search = fareSearch();
        assertThrows(exceptionClass, () -> controller.checkFareBeforePosting(search, search.getTrips().get(0), fare));
    }

    @Test
    public void fareCheckRejectsBadFares() {
        CuriosityFare fare = roundtripFare();
        // Removing the PEN-KUL leg leaves the outbound ending at PEN instead of the trip's arrival
        // at KUL.
        fare.getOutboundSegments().remove(1);
        assertRejected(FareException.FareDepartureArrivalCodesException.class, fare);

        fare = roundtripFare();
        fare.setCurrencyCode("XYZ");
        assertRejected(FareException.FareCurrencyCodeException.class, fare);

        fare = roundtripFare();
        fare.setCurrencyCode("IDR");
        assertRejected(FareException.FarePriceException.class, fare);
    }

    @Test
    public void fareCheckRejectsBadSegments() {
        CuriosityFare fare = roundtripFare();
        fare.getOutboundSegments().get(0).setAirlineCode("ZZ");
        assertRejected(SegmentException.SegmentAirlineCodeException.class, fare);

        fare = roundtripFare();
        fare.getOutboundSegments().get(0).setFlightNumber(" ");
        assertRejected(SegmentException.SegmentFlightNumberException.class, fare);

        fare = roundtripFare();
        // The arrival now equals the departure at DATE plus 8 hours, which the check rejects.
        fare.getOutboundSegments().get(0).setArrivalTime(DATE.plusHours(8));
        assertRejected(SegmentException.SegmentDepartureArrivalTimesException.class, fare);

        fare = roundtripFare();
        // The legs still connect through QQQ, so the rejection comes from the code itself.
        fare.getOutboundSegments().get(0).setArrivalCode("QQQ");
        fare.getOutboundSegments().get(1).setDepartureCode("QQQ");
        assertRejected(SegmentException.SegmentDepartureArrivalCodesException.class, fare);

        fare = roundtripFare();
        // The inbound leg is moved to DATE plus 5 days, away from the trip's return on DATE plus
        // 3.
        fare.getInboundSegments().get(0).setDepartureTime(DATE.plusDays(5));
        fare.getInboundSegments().get(0).setArrivalTime(DATE.plusDays(5).plusHours(1));
        assertRejected(SegmentException.SegmentDepartureArrivalTimesException.class, fare);

        fare = roundtripFare();
        // BKK no longer meets the next leg, which departs from PEN.
        fare.getOutboundSegments().get(0).setArrivalCode("BKK");
        assertRejected(SegmentException.SegmentDepartureArrivalCodesException.class, fare);

        fare = roundtripFare();
        // The first leg now lands at DATE plus 11 hours, after the second leg leaves at plus 10.
        fare.getOutboundSegments().get(0).setArrivalTime(DATE.plusHours(11));
        assertRejected(SegmentException.SegmentDepartureArrivalTimesException.class, fare);
    }
}
