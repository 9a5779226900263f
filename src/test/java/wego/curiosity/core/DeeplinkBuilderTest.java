/*
 * Tests deeplink building through a subclass whose fare, trip and dual-fare hooks return fixed
 * URLs, so the fallback order of the base class can be seen: the fare link first, then the trip
 * link, then a provider-level link, with a failed hook's error recorded on the query. Further
 * tests cover URL encoding by UrlDeeplinkBuilder, GET and POST requests from
 * DeeplinkRequestBuilder, route and locale parsing on DeeplinkQuery, the tracking parameters from
 * DeeplinkTrackingHelper, and the JSON that Jackson writes through the view mix-ins.
 */
package wego.curiosity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static wego.curiosity.core.TestData.search;
import static wego.curiosity.core.TestData.trip;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import wego.curiosity.core.models.CuriosityFare;
import wego.curiosity.core.models.CuriositySearch;
import wego.curiosity.core.models.Deeplink;
import wego.curiosity.core.models.DeeplinkQuery;
import wego.curiosity.core.models.DeeplinkRequestBuilder;
import wego.curiosity.core.models.Request;
import wego.curiosity.core.models.RequestMethod;
import wego.curiosity.core.views.DeeplinkAsJson;
import wego.curiosity.core.views.RequestAsJson;
import wego.curiosity.deeplink.helper.DeeplinkTrackingHelper;

public class DeeplinkBuilderTest {

    private static TestDeeplinkBuilder builder;

    @BeforeClass
    public static void setUp() throws Exception {
        TestData.loadDatasources();
        builder = new TestDeeplinkBuilder();
    }

    /**
     * Wraps a single request for the URL; the no-argument builder gives GET, as the encoding test
     * shows.
     */
    private static Deeplink link(String url) {
        return new Deeplink().addRequest(new DeeplinkRequestBuilder().setUrl(url).get());
    }

    static class TestDeeplinkBuilder extends DeeplinkBuilder {
        TestDeeplinkBuilder() {
            super(new TestData.TestController());
        }

        @Override
        public Deeplink getDeeplinkForFare(DeeplinkQuery query) {
            if (query.getFare().getUrl() == null) {
                throw new IllegalStateException("no url");
            }
            return link(query.getFare().getUrl());
        }

        @Override
        public Deeplink getDeeplinkForTrip(DeeplinkQuery query) {
            return link("http://trip/" + query.getTrip().getId());
        }

        @Override
        public Deeplink getDeeplinkForDualFares(DeeplinkQuery query) {
            return link("http://dual/" + query.getOutboundFare().getUrl() + "/" + query.getInboundFare().getUrl());
        }
    }

    private static CuriosityFare fare(String url) {
        CuriosityFare fare = new CuriosityFare();
        fare.setUrl(url);
        return fare;
    }

    private static String url(Deeplink deeplink) {
        return deeplink.getRequests().get(0).getUrl();
    }

    @Test
    public void deeplinkFallsBackFromFareToTripToProviderCode() throws Exception {
        CuriositySearch search = search(trip("SIN-KUL", "SG-MY"));
        DeeplinkQuery query = new DeeplinkQuery().setSearch(search).setTrip(search.getTrips().get(0))
                .setFare(fare("http://fare"));
        Deeplink deeplink = builder.getDeeplink(query);
        assertEquals("http://fare", url(deeplink));
        // The provider code is tt while no country site is set and becomes sg once the site is SG.
        assertEquals("tt", deeplink.getProviderCode());

        search.setCountrySiteCode("SG");
        query.setFare(fare(null));
        deeplink = builder.getDeeplink(query);
        assertEquals("http://trip/SIN-KUL", url(deeplink));
        assertEquals("sg", deeplink.getProviderCode());
        // The hook's exception is kept in the query's error set as its class name plus its
        // message.
        assertEquals(Collections.singleton("java.lang.IllegalStateException#message[no url]"), query.getErrors());

        assertEquals("http://tt", url(builder.getDeeplink(new DeeplinkQuery())));

        query = new DeeplinkQuery().setSearch(search).setOutboundFare(fare("a")).setInboundFare(fare("b"));
        assertEquals("http://dual/a/b", url(builder.getDualDeeplink(query)));
        // Without an inbound fare the dual link falls back to the same provider link.
        assertEquals("http://tt", url(builder.getDualDeeplink(query.setInboundFare(null))));
        assertEquals("tt", builder.getDualDeeplink(query).getProviderCode());
    }

    @Test
    public void urlDeeplinkBuilderEncodesQueryValuesAndKeepsPostParams() throws Exception {
        UrlDeeplinkBuilder urlBuilder = new UrlDeeplinkBuilder("tt");
        DeeplinkQuery query = new DeeplinkQuery().setSearch(search())
                .setFare(fare("http://book.test/go?from=SIN&name=a b/c&flag"));
        Request request = urlBuilder.getDeeplink(query).getRequests().get(0);
        assertEquals("http://book.test/go?from=SIN&name=a+b%2Fc&flag", request.getUrl());
        assertEquals(RequestMethod.GET, request.getMethod());
        // A GET request carries null post params, not an empty map.
        assertNull(request.getPostParams());

        request = new DeeplinkRequestBuilder(RequestMethod.POST).setUrl("http://book.test/go")
                .addParameter("fare", "1").get();
        assertEquals(RequestMethod.POST, request.getMethod());
        assertEquals(ImmutableMap.of("fare", "1"), request.getPostParams());
        urlBuilder.stop();
    }

    @Test
    public void deeplinkQueryChecksRoutes() {
        DeeplinkQuery query = new DeeplinkQuery().setRoute("SIN-KUL").setLocale("en-SG");
        assertEquals("SIN", query.getDepartureAirportCode());
        assertEquals("KUL", query.getArrivalAirportCode());
        assertEquals("en", query.getLanguageCode());
        // An empty route, one with no dash, and one with an unknown code all leave both airport
        // codes null.
        for (String route : new String[] { "", "SINKUL", "SIN-ZZZ" }) {
            query = new DeeplinkQuery().setRoute(route);
            assertNull(query.getDepartureAirportCode());
            assertNull(query.getArrivalAirportCode());
        }
    }

    @Test
    public void trackingParamsCarrySessionAndTsCode() {
        DeeplinkQuery query = new DeeplinkQuery().setSessionId("s 1").setTsCode("ts");
        // The session id and the ts code are joined with "::" and percent-encoded, a space as %20
        // and each colon as %3A. With no session and a blank ts code, only the encoded separator
        // remains.
        assertEquals(ImmutableMap.of("clickref", "s%201%3A%3Ats"), DeeplinkTrackingHelper.getAffiliateWindowParam(query));
        assertEquals(ImmutableMap.of("epi2", "s%201%3A%3Ats"), DeeplinkTrackingHelper.getTradeDoublerParam(query));
        assertEquals(ImmutableMap.of("sid", "%3A%3A"),
                DeeplinkTrackingHelper.getCommissionJunctionParam(new DeeplinkQuery().setTsCode(" ")));
    }

    @Test
    public void deeplinkIsWrittenAsJson() throws Exception {
        // The mix-ins give snake_case names such as post_params and provider_code. The expected
        // string fixes the field order and shows that null fields are still written.
        ObjectMapper mapper = new ObjectMapper();
        mapper.addMixIn(Deeplink.class, DeeplinkAsJson.class);
        mapper.addMixIn(Request.class, RequestAsJson.class);
        Deeplink deeplink = new Deeplink().setProviderCode("tt")
                .addRequest(new DeeplinkRequestBuilder().setUrl("http://a.test/go").get())
                .addRequest(new DeeplinkRequestBuilder(RequestMethod.POST).setUrl("http://b.test/book")
                        .addParameter("k", "v").get());
        assertEquals("{\"requests\":[{\"url\":\"http://a.test/go\",\"method\":\"GET\",\"post_params\":null,\"delay\":0},"
                + "{\"url\":\"http://b.test/book\",\"method\":\"POST\",\"post_params\":{\"k\":\"v\"},\"delay\":0}],"
                + "\"provider_code\":\"tt\",\"tracking_provider_code\":null}", mapper.writeValueAsString(deeplink));
    }
}
