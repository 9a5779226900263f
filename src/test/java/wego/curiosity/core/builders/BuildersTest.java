/*
 * These tests render a template through MustacheBuilder for a roundtrip and a oneway trip,
 * comparing the output strings. They also check the defaults that SearchBuilder and TripBuilder
 * produce once the datasources are loaded.
 */
package wego.curiosity.core.builders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.mustachejava.DefaultMustacheFactory;

import java.io.StringReader;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;

import wego.curiosity.core.TestData;
import wego.curiosity.core.models.CuriositySearch;
import wego.curiosity.core.models.CuriosityTrip;
import wego.curiosity.core.models.Schedule;
import wego.mothership.core.enums.Cabin;

public class BuildersTest {

    @Test
    public void mustacheBuilderFillsSearchTripCabinAndTripType() {
        CuriositySearch search = TestData.search();
        search.setChildrenCount(1);
        // The is_roundtrip and has_children sections render only when true, and unset fields
        // render as empty text.
        String template = "{{departure_code}}-{{arrival_code}} {{outbound_date}}{{#is_roundtrip}}/{{inbound_date}}"
                + "{{/is_roundtrip}} {{trip_type}} {{cabin}} {{adults_count}}+{{children_count}}={{passenger_count}}"
                + "{{#has_children}} kids{{/has_children}}";
        MustacheBuilder builder = new MustacheBuilder()
                .setMustache(new DefaultMustacheFactory().compile(new StringReader(template), "test"))
                .setSearch(search).setTrip(TestData.trip("SIN-KUL", "SG-MY", 3), DateTimeFormat.forPattern("dd/MM"))
                .setCabinName("Y").setTripType(TestData.trip("SIN-KUL", "SG-MY", 3), "OW", "RT");
        // The dates are 20/12 and, three days later, 23/12. The inbound date selects "RT". One
        // adult plus one child gives 2, and has_children adds " kids".
        assertEquals("SIN-KUL 20/12/23/12 RT Y 1+1=2 kids", builder.toString());

        CuriosityTrip oneway = TestData.trip("SIN-KUL", "SG-MY");
        builder = new MustacheBuilder().setMustache(new DefaultMustacheFactory().compile(new StringReader(template), "t"))
                .setTrip(oneway, DateTimeFormat.forPattern("dd/MM")).setTripType(oneway, "OW", "RT");
        // No search or cabin is set, so the cabin, the counts and the passenger total render
        // empty, which leaves "  +=". Without an inbound date, "OW" is chosen.
        assertEquals("SIN-KUL 20/12 OW  +=", builder.toString());
    }

    @Test
    public void searchAndTripBuildersMakeADefaultSearch() throws Exception {
        // TripBuilder takes the country codes from the location datasource, so this must load
        // first.
        TestData.loadDatasources();
        CuriositySearch search = new SearchBuilder().build();
        assertEquals(1, search.getAdultsCount());
        assertEquals(Cabin.economy, search.getCabin());
        assertFalse(search.getCreatedAt().isAfterNow());

        CuriosityTrip trip = new TripBuilder().build(new Schedule().setDepartureCode("SIN").setArrivalCode("LHR"));
        assertEquals("SG", trip.getDepartureCountryCode());
        assertEquals("GB", trip.getArrivalCountryCode());
        assertEquals("SIN:LHR", trip.getDepartureCode() + ":" + trip.getArrivalCode());
        // Dates are compared as local dates, so time of day drops out. The default outbound is
        // seven days from now and the inbound fourteen.
        assertEquals(DateTime.now().plusDays(7).toLocalDate(), trip.getOutboundDate().toLocalDate());
        assertTrue(trip.isRoundtrip());
        assertEquals(DateTime.now().plusDays(14).toLocalDate(), trip.getInboundDate().toLocalDate());
    }
}
