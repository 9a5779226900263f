/*
 * Drives a Provider subclass against a local HTTP server on a free port. Each trip becomes one GET
 * exchange whose reply is parsed into fares and handed to postFares, where the controller's checks
 * decide which fares are kept. The server answers any route with two fares, one of them under the
 * ZZ airline code that the checks reject, and answers any route to LHR with a 500, so a two-trip
 * search ends with one fare, one fare error and one error. Other tests cover provider filtering,
 * joining oneway fares into roundtrips, a request that cannot be sent, and the context lifecycle
 * hooks. The server and the shared provider start once and stop after all tests.
 */
package wego.curiosity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static wego.curiosity.core.TestData.DATE;
import static wego.curiosity.core.TestData.fare;
import static wego.curiosity.core.TestData.search;
import static wego.curiosity.core.TestData.segment;
import static wego.curiosity.core.TestData.trip;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ning.http.client.RequestBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wego.core.datasources.CurrencyDatasource;
import wego.curiosity.core.models.CuriosityFare;
import wego.curiosity.core.models.CuriositySearch;
import wego.curiosity.core.models.CuriosityTrip;
import wego.curiosity.core.models.Exchange;

public class ProviderTest {

    /**
     * Captures each name and quoted value; values are kept raw, with no entity decoding.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static HttpServer server;
    private static TestProvider provider;

    /** Answers two fares, the second of an unknown airline, for a route, and a 500 for any route to LHR. */
    @BeforeClass
    public static void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which prepareExchanges reads back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fares", exchange -> {
            Map<String, String> query = Maps.newHashMap();
            // Parameters are split on & and = with no decoding; the codes and dates sent here need
            // none.
            for (String param : exchange.getRequestURI().getQuery().split("&")) {
                query.put(param.split("=")[0], param.split("=")[1]);
            }
            // Echoes the requested route, so the fares always match the trip, with departure at
            // 08:00 on the requested date.
            String route = "from=\"" + query.get("from") + "\" to=\"" + query.get("to") + "\" departure=\""
                    + query.get("date") + "T08:00:00\"";
            String body = "<fares><fare airline=\"SQ\" number=\"0106\" " + route + " price=\"135\"/>"
                    + "<fare airline=\"ZZ\" number=\"1\" " + route + " price=\"99\"/></fares>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Any route to LHR gets status 500 with the same body, and the test expects it to
            // count as an error rather than yield fares.
            exchange.sendResponseHeaders("LHR".equals(query.get("to")) ? 500 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        provider = new TestProvider();
    }

    @AfterClass
    public static void tearDown() {
        provider.stop();
        server.stop(0);
    }

    static class TestProvider extends Provider {
        TestProvider() {
            super(new TestData.TestController());
        }

        @Override
        protected void prepareExchanges(CuriositySearch search, CuriosityTrip trip) {
            // One URL per trip, carrying the departure and arrival codes and the outbound date as
            // yyyy-MM-dd.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fares?from=" + trip.getDepartureCode()
                    + "&to=" + trip.getArrivalCode() + "&date=" + trip.getOutboundDate().toString("yyyy-MM-dd");
            // Each exchange is tied to its trip and to a new FareParser for its reply.
            search.addExchangeWithParser(new Exchange(trip).setRequest(new RequestBuilder("GET").setUrl(url).build()),
                    new FareParser());
        }
    }

    static class FareParser extends Parser {
        @Override
        public void parse(Provider provider, CuriositySearch search, CuriosityTrip trip, Exchange exchange)
                throws Exception {
            List<CuriosityFare> fares = Lists.newArrayList();
            // Each fare element's attributes become one SGD fare with a single 60-minute segment.
            extractStream(exchange.getResponse().getResponseBodyAsStream(), new Extractor("fare") {
                @Override
                public void parseExtraction(String extraction) {
                    Map<String, String> fare = Maps.newHashMap();
                    Matcher matcher = ATTRIBUTE.matcher(extraction);
                    while (matcher.find()) {
                        fare.put(matcher.group(1), matcher.group(2));
                    }
                    fares.add(fare(Double.parseDouble(fare.get("price")), "SGD",
                            segment(fare.get("airline") + " " + fare.get("number"),
                                    fare.get("from") + "-" + fare.get("to"), DateTime.parse(fare.get("departure")), 60)));
                }
            });
            // All parsed fares go to postFares together once the stream has been read.
            provider.postFares(search, trip, fares);
        }
    }

    @Test
    public void performSearchPostsCheckedFaresAndCountsErrors() throws Exception {
        // SIN-LHR fails at the server, and SIN-KUL yields the 0106 fare and the ZZ fare.
        CuriositySearch search = search(trip("SIN-KUL", "SG-MY"), trip("SIN-LHR", "SG-GB"));
        provider.performSearch(search);

        assertEquals(1, search.getFares().size());
        CuriosityFare fare = search.getFares().iterator().next();
        assertEquals("tt:0", fare.getId());
        assertEquals("search-1", fare.getSearchId());
        assertEquals("SIN-KUL", fare.getTripId());
        // The 0106 flight number loses its leading zero during the checks.
        assertEquals("106", fare.getOutboundSegments().get(0).getFlightNumber());
        assertEquals(Collections.singletonList(fare), Lists.newArrayList(search.getTrips().get(0).getFares()));
        assertEquals("SIN:KUL:2026-12-20::1:0:economy", search.getTrips().get(0).getCacheKey());
        // One fare error for the ZZ fare and one error for the 500. Only one of the two exchanges
        // counts as done.
        assertEquals(1, search.getFareErrorsCount().get());
        assertEquals(1, search.getErrorsCount().get());
        assertEquals(1, search.getDoneExchangesCount().get());

        // The ftp URL cannot be sent as an HTTP request, so the exchange fails before any reply.
        TestProvider unsendable = new TestProvider() {
            @Override
            protected void prepareExchanges(CuriositySearch search, CuriosityTrip trip) {
                search.addExchangeWithParser(new Exchange(trip).setRequest(
                        new RequestBuilder("GET").setUrl("ftp://127.0.0.1/fares").build()), new FareParser());
            }
        };
        search = search(trip("SIN-KUL", "SG-MY"));
        // The property is set for this run only and cleared in finally, so later tests see it
        // unset.
        System.setProperty("environment", "production");
        try {
            unsendable.performSearch(search);
            // Polls up to 50 times at 100 ms, five seconds in all, until the concurrency level
            // exists and has dropped to 0, because the failure arrives asynchronously.
            for (int i = 0; i < 50 && (search.getConcurrencyLevel() == null
                    || search.getConcurrencyLevel().get() > 0); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.clearProperty("environment");
            unsendable.stop();
        }
        assertEquals(0, search.getConcurrencyLevel().get());
        assertEquals(1, search.getErrorsCount().get());
    }

    @Test
    public void performSearchSkipsSearchesForOtherProviders() {
        // Excluding tt, or allowing only another provider, makes performSearch post nothing; the
        // second case also leaves posProviderCode unset.
        CuriositySearch search = search(trip("SIN-KUL", "SG-MY"));
        search.setNoProviderCodes(Collections.singleton("tt"));
        provider.performSearch(search);
        assertTrue(search.getFares().isEmpty());

        search = search(trip("SIN-KUL", "SG-MY"));
        search.setProviderCodes(Collections.singleton("other"));
        provider.performSearch(search);
        assertTrue(search.getFares().isEmpty());
        assertNull(search.getPosProviderCode());
    }

    private static CuriosityFare onewayFare(String route, DateTime departure, double price, String currencyCode,
            String description, Map<String, Object> params) {
        CuriosityFare fare = fare(price, currencyCode, segment("SQ 106", route, departure, 60));
        fare.setDescription(description);
        fare.setParams(params);
        return fare;
    }

    @Test
    public void postOnewayFaresCombinesRoundtrips() {
        CuriositySearch search = search(trip("SIN-KUL", "SG-MY", 3));
        search.setPosProviderCode("tt");
        CuriosityTrip trip = search.getTrips().get(0);
        DateTime inbound = DATE.plusDays(3).plusHours(9);
        // Expected pairs: 100 + 50 = 150, with the descriptions joined as "out / in" and both
        // param maps merged; and 100 + 70 = 170, with no description because that inbound fare has
        // none. The 60 MYR inbound fare yields no combined fare.
        provider.postOnewayFares(search, trip,
                Lists.newArrayList(onewayFare("SIN-KUL", DATE.plusHours(8), 100, "SGD", "out", ImmutableMap.of("o", 1))),
                Lists.newArrayList(onewayFare("KUL-SIN", inbound, 70, "SGD", null, null),
                        onewayFare("KUL-SIN", inbound, 60, "MYR", "in", null),
                        onewayFare("KUL-SIN", inbound, 50, "SGD", "in", ImmutableMap.of("i", 2))));

        List<CuriosityFare> fares = Lists.newArrayList(search.getFares());
        assertEquals(2, fares.size());
        assertEquals(150, fares.get(0).getPrice(), 0.001);
        assertEquals("out / in", fares.get(0).getDescription());
        assertEquals(ImmutableMap.of("o", 1, "i", 2), fares.get(0).getParams());
        assertEquals("KUL", fares.get(0).getInboundSegments().get(0).getDepartureCode());
        assertEquals(170, fares.get(1).getPrice(), 0.001);
        assertNull(fares.get(1).getDescription());

        // Here the trip is oneway, so the inbound fare is ignored and the outbound fare is posted
        // alone at 100.
        search = search(trip("SIN-KUL", "SG-MY"));
        search.setPosProviderCode("tt");
        provider.postOnewayFares(search, search.getTrips().get(0),
                Lists.newArrayList(onewayFare("SIN-KUL", DATE.plusHours(8), 100, "SGD", "out", null)),
                Lists.newArrayList(onewayFare("KUL-SIN", inbound, 50, "SGD", "in", null)));
        assertEquals(100, search.getFares().iterator().next().getPrice(), 0.001);
        assertEquals(1, search.getFares().size());
    }

    @Test
    public void lifecycleLoadsDatasourcesAndClosesClients() {
        // Clearing the rates first shows that building a provider loads them again, SGD at 1.35.
        CurrencyDatasource.get().getExchangeRates().clear();
        TestProvider provider = new TestProvider();
        assertEquals(1.35, CurrencyDatasource.get().getExchangeRates().get("SGD"), 0);

        provider.contextInitialized(null);
        CuriositySearch search = search(trip("SIN-KUL", "SG-MY"));
        provider.performSearch(search);
        assertEquals(1, search.getFares().size());

        // Once the context is destroyed the HTTP client is closed, so a later search posts no
        // fares and records one error.
        provider.contextDestroyed(null);
        assertTrue(provider.getAsyncHttpClient().isClosed());
        search = search(trip("SIN-KUL", "SG-MY"));
        provider.performSearch(search);
        assertTrue(search.getFares().isEmpty());
        assertEquals(1, search.getErrorsCount().get());
    }
}
