/*
 * Process-wide singleton of airline lookups, filled in place by Datasources: code to name, and
 * code to marketing airline code for the airlines that have one.
 */
package wego.mothership.core.datasources;

import com.google.common.collect.Maps;

import java.util.Map;

public class AirlineDatasource {

    private static final AirlineDatasource INSTANCE = new AirlineDatasource();

    public static AirlineDatasource get() {
        return INSTANCE;
    }

    // airline code -> airline name
    private final Map<String, String> airlineCodes = Maps.newConcurrentMap();
    public Map<String, String> getAirlineCodes() {
        return airlineCodes;
    }

    public String getAirlineName(String airlineCode) {
        // A null code returns null directly, because ConcurrentHashMap.get throws on a null key;
        // an unknown code also gives null.
        return airlineCode == null ? null : airlineCodes.get(airlineCode);
    }

    // airline code -> code of the airline that markets its flights
    private final Map<String, String> marketingAirlineCodes = Maps.newConcurrentMap();
    public Map<String, String> getMarketingAirlineCodes() {
        return marketingAirlineCodes;
    }
}
