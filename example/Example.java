/*
 * Runs a one-trip fare search from the command line against an HTTP fare source and prints what
 * comes back. ExampleProvider builds one GET request per trip from the fares.url setting and
 * registers it with a new ExampleParser. The parser turns the attributes of each extracted fare
 * element into a one-segment CuriosityFare with a booking URL, then posts the whole list back to
 * the provider. main builds a search holding one one-way-only trip from the two airport codes,
 * runs it, and prints each fare and the counters. It then serializes a deeplink for the cheapest
 * fare with Jackson mix-ins, and stops the provider in a finally block.
 */
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

import wego.curiosity.core.Controller;
import wego.curiosity.core.Extractor;
import wego.curiosity.core.Parser;
import wego.curiosity.core.Provider;
import wego.curiosity.core.UrlDeeplinkBuilder;
import wego.curiosity.core.builders.SearchBuilder;
import wego.curiosity.core.builders.TripBuilder;
import wego.curiosity.core.models.CuriosityFare;
import wego.curiosity.core.models.CuriositySearch;
import wego.curiosity.core.models.CuriositySegment;
import wego.curiosity.core.models.CuriosityTrip;
import wego.curiosity.core.models.Deeplink;
import wego.curiosity.core.models.DeeplinkQuery;
import wego.curiosity.core.models.Exchange;
import wego.curiosity.core.models.Request;
import wego.curiosity.core.models.Schedule;
import wego.curiosity.core.views.DeeplinkAsJson;
import wego.curiosity.core.views.RequestAsJson;
import wego.mothership.core.models.Fare;

/**
 * A provider written on curiosity-core: searches a roundtrip as two one-ways on the fare source of its provider.conf,
 * prints the fares kept and the deeplink of the cheapest. Run it with: bash example/run SIN KUL
 */
public class Example {

    /** Accepts the routes of routes/ex.routes. */
    static class ExampleController extends Controller {
        ExampleController() {
            super("ex");
        }
    }

    /** One GET per trip to the fare source. */
    static class ExampleProvider extends Provider {
        ExampleProvider() {
            // Each provider instance builds its own controller, which main later reads back
            // through getController for the deeplink builder.
            super(new ExampleController());
        }

        @Override
        protected void prepareExchanges(CuriositySearch search, CuriosityTrip trip) {
            // The URL is fares.url plus from, to and the outbound date as yyyy-MM-dd; for
            // departure A and arrival B it reads fares.url?from=A&to=B&date= followed by the date.
            // Codes are appended without URL encoding, so they must be plain airport codes.
            String url = coreEngine.getConfig().getString("fares.url") + "?from=" + trip.getDepartureCode() + "&to="
                    + trip.getArrivalCode() + "&date=" + trip.getOutboundDate().toString("yyyy-MM-dd");
            // The Exchange is built from the trip, and its request is registered on the search
            // together with a fresh ExampleParser for the answer.
            search.addExchangeWithParser(new Exchange(trip).setRequest(getAsyncHttpClient().prepareGet(url).build()),
                    new ExampleParser());
        }
    }

    /** Reads each <fare> of the answer into a one-segment fare. */
    static class ExampleParser extends Parser {
        /**
         * Captures name="value" pairs: group 1 is a run of word characters, group 2 is everything
         * up to the next double quote, so a value cannot contain a double quote.
         */
        private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

        @Override
        public void parse(Provider provider, CuriositySearch search, CuriosityTrip trip, Exchange exchange)
                throws Exception {
            // Read once per response, outside the callback, so every fare of this answer shares
            // the same booking base URL.
            String bookingUrl = provider.getCoreEngine().getConfig().getString("booking.url");
            // Collected locally and posted in one call after the whole stream has been read.
            List<CuriosityFare> fares = Lists.newArrayList();
            extractStream(exchange.getResponse().getResponseBodyAsStream(), new Extractor("fare") {
                @Override
                public void parseExtraction(String extraction) {
                    // Attributes match in whatever order they appear; an unknown name falls
                    // through the switch and is ignored, and a repeated name overwrites the
                    // earlier value.
                    Matcher matcher = ATTRIBUTE.matcher(extraction);
                    CuriositySegment segment = new CuriositySegment();
                    // Each extraction gets a fresh segment and a fresh fare, the fare already
                    // stamped with the trip id.
                    CuriosityFare fare = CuriosityFare.newFromTrip(trip);
                    while (matcher.find()) {
                        String value = matcher.group(2);
                        switch (matcher.group(1)) {
                        case "airline": segment.setAirlineCode(value); break;
                        case "flight": segment.setFlightNumber(value); break;
                        case "from": segment.setDepartureCode(value); break;
                        case "to": segment.setArrivalCode(value); break;
                        // DateTime.parse expects ISO-8601 text and throws IllegalArgumentException
                        // on anything else.
                        case "departure": segment.setDepartureTime(DateTime.parse(value)); break;
                        case "arrival": segment.setArrivalTime(DateTime.parse(value)); break;
                        // parseDouble throws NumberFormatException on a non-numeric price; a fare
                        // with no price attribute keeps the default 0.0.
                        case "price": fare.setPrice(Double.parseDouble(value)); break;
                        case "currency": fare.setCurrencyCode(value); break;
                        }
                    }
                    fare.setOutboundSegments(Lists.newArrayList(segment));
                    // The flight parameter joins airline code and flight number, so airline XY
                    // with flight 123 gives flight=XY123, followed by the departure date. The
                    // departure attribute must therefore be present, because its time is formatted
                    // here.
                    fare.setUrl(bookingUrl + "?flight=" + segment.getAirlineCode() + segment.getFlightNumber()
                            + "&date=" + segment.getDepartureTime().toString("yyyy-MM-dd"));
                    fares.add(fare);
                }
            });
            // Posts the list once, and an answer with no fare element posts an empty list.
            provider.postFares(search, trip, fares);
        }
    }

    public static void main(String[] args) throws Exception {
        // Exactly two arguments are needed, departure then arrival code; otherwise usage goes to
        // stderr and the JVM exits with status 2 before any provider exists.
        if (args.length != 2) {
            System.err.println("Usage: bash example/run <from airport> <to airport>");
            System.exit(2);
        }
        ExampleProvider provider = new ExampleProvider();
        try {
            // Search and trip come from builder defaults; only the ids, codes and one-way flag are
            // set here.
            CuriositySearch search = new SearchBuilder().build();
            search.setId("example");
            CuriosityTrip trip = new TripBuilder()
                    .build(new Schedule().setDepartureCode(args[0]).setArrivalCode(args[1]));
            // The trip id joins the two codes, e.g. SIN-KUL for the run command in the class
            // comment.
            trip.setId(args[0] + "-" + args[1]);
            trip.setOnewayOnly(true); // the fare source sells one-ways: the controller splits the roundtrip
            search.setTrips(Lists.newArrayList(trip));

            // Fares, counters and errors are all read from the search after this call returns.
            provider.performSearch(search);

            for (CuriosityFare fare : search.getFares()) {
                // Only the first outbound segment is printed, which is the only segment
                // ExampleParser builds.
                CuriositySegment segment = fare.getOutboundSegments().get(0);
                System.out.printf("%s %s %s%s %s-%s %s %.2f %s (%.2f USD)%n", fare.getId(), fare.getTripId(),
                        segment.getAirlineCode(), segment.getFlightNumber(), segment.getDepartureCode(),
                        segment.getArrivalCode(), segment.getDepartureTime(), fare.getPrice(), fare.getCurrencyCode(),
                        fare.getPriceUsd());
            }
            // Prints the kept, rejected and error counts from the search's atomic counters, with
            // the rejection details between them.
            System.out.printf("%d fare(s) kept, %d rejected %s, %d error(s)%n", search.getFaresCount().get(),
                    search.getFareErrorsCount().get(), search.getFareErrors(), search.getErrorsCount().get());

            // With no fare, neither the deeplink nor its builder is created.
            if (!search.getFares().isEmpty()) {
                // PriceComparator orders by price, so min returns the lowest price; among equal
                // lowest prices Guava returns the first one.
                CuriosityFare cheapest = Ordering.from(new Fare.PriceComparator<CuriosityFare>())
                        .min(search.getFares());
                UrlDeeplinkBuilder deeplinkBuilder = new UrlDeeplinkBuilder(provider.getController());
                Deeplink deeplink = deeplinkBuilder.getDeeplink(
                        new DeeplinkQuery().setSearch(search).setTrip(search.getTrips().get(0)).setFare(cheapest));
                ObjectMapper mapper = new ObjectMapper();
                // Mix-ins let Jackson write Deeplink and its Request through the view classes'
                // annotations without touching the model classes.
                mapper.addMixIn(Deeplink.class, DeeplinkAsJson.class);
                mapper.addMixIn(Request.class, RequestAsJson.class);
                System.out.println("Deeplink of the cheapest fare: " + mapper.writeValueAsString(deeplink));
                // The deeplink builder is stopped here, before the provider is stopped in finally.
                deeplinkBuilder.stop();
            }
        } finally {
            // Runs whether the search returned normally or threw.
            provider.stop();
        }
    }
}
