/*
 * Process-wide singleton of location lookups, filled by Datasources: codes to country codes,
 * airports to their city, cities to their airports, alias sets and full airport records. equals
 * compares two codes at city level through the airport-to-city map.
 */
package wego.mothership.core.datasources;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class LocationDatasource {

    private static final LocationDatasource INSTANCE = new LocationDatasource();

    public static LocationDatasource get() {
        return INSTANCE;
    }

    // city code -> its airport codes
    private final Map<String, Set<String>> cityCodes = Maps.newConcurrentMap();
    public Map<String, Set<String>> getCityCodes() {
        return cityCodes;
    }

    // code -> its alias codes
    private final Map<String, Set<String>> aliasCodes = Maps.newConcurrentMap();
    public Map<String, Set<String>> getAliasCodes() {
        return aliasCodes;
    }

    // airport or city code -> country code
    private final Map<String, String> locationCodes = Maps.newConcurrentMap();
    public Map<String, String> getLocationCodes() {
        return locationCodes;
    }

    // airport code -> city code
    private final Map<String, String> airportCodes = Maps.newConcurrentMap();
    public Map<String, String> getAirportCodes() {
        return airportCodes;
    }

    /**
     * Full airport records keyed by airport code.
     */
    private final Map<String, Airport> airports = Maps.newConcurrentMap();
    public Map<String, Airport> getAirports() {
        return airports;
    }

    /**
     * True when both codes are equal or name the same city, an airport standing for its city.
     */
    public boolean equals(String code, String otherCode) {
        // Also true when both codes are null, since StringUtils.equals treats two nulls as equal.
        if (StringUtils.equals(code, otherCode)) {
            return true;
        }
        if (code == null || otherCode == null) {
            return false;
        }
        // Each code found in airportCodes is replaced by its city, and any other code stays as is.
        // Airports A1 and A2 of city C both become C and match, as do A1 and C. Taking two
        // strings, this method overloads rather than overrides Object.equals.
        return airportCodes.getOrDefault(code, code).equals(airportCodes.getOrDefault(otherCode, otherCode));
    }

    public static class Airport {

        @JsonProperty("code")
        private String code;
        @JsonProperty("city_code")
        private String cityCode;
        @JsonProperty("country_code")
        private String countryCode;

        public String getCode() {
            return code;
        }

        public String getCityCode() {
            return cityCode;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }
}
