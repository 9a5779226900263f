/*
 * Each loader parses one JSON file with a shared ObjectMapper and puts its entries into the
 * matching singleton. Entries are added to what is already there, so loading again overwrites
 * equal keys and keeps all others. The location loader fills several maps from one document:
 * cities give country codes, airports give full records plus country, city and city-to-airports
 * entries, and alias_codes give alias sets.
 */
package wego.mothership.core.datasources;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import wego.core.datasources.CurrencyDatasource;

/**
 * Reads the datasources' JSON files into their shared instances, filling their maps in place.
 */
public class Datasources {

    /**
     * One ObjectMapper serves all loaders; Jackson mappers are thread-safe once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void setUpCurrencyDatasource(File file) throws Exception {
        // The file must be one object mapping currency code to rate, e.g. {"EUR": 0.9}; asDouble
        // also accepts numeric text.
        Iterator<Map.Entry<String, JsonNode>> rates = MAPPER.readTree(file).fields();
        while (rates.hasNext()) {
            Map.Entry<String, JsonNode> rate = rates.next();
            CurrencyDatasource.get().getExchangeRates().put(rate.getKey(), rate.getValue().asDouble());
        }
    }

    public static void setUpLocationDatasource(File file) throws Exception {
        LocationDatasource datasource = LocationDatasource.get();
        JsonNode locations = MAPPER.readTree(file);

        // path gives a missing node when cities is absent, and iterating it yields nothing, so an
        // absent section is skipped.
        for (JsonNode city : locations.path("cities")) {
            // Cities and airports share this map, and airports are written afterwards, so an
            // airport whose code equals a city code wins.
            datasource.getLocationCodes().put(city.get("code").asText(), city.get("country_code").asText());
        }

        for (JsonNode node : locations.path("airports")) {
            // Jackson fills code, city_code and country_code through the Airport field
            // annotations; with default settings, any other property in the node makes treeToValue
            // throw.
            LocationDatasource.Airport airport = MAPPER.treeToValue(node, LocationDatasource.Airport.class);
            datasource.getAirports().put(airport.getCode(), airport);
            datasource.getLocationCodes().put(airport.getCode(), airport.getCountryCode());
            datasource.getAirportCodes().put(airport.getCode(), airport.getCityCode());
            // computeIfAbsent creates the city's concurrent set once, and each airport of that
            // city is added to it, e.g. airports A1 and A2 of city C give C -> {A1, A2}.
            datasource.getCityCodes().computeIfAbsent(airport.getCityCode(), code -> Sets.newConcurrentHashSet())
                    .add(airport.getCode());
        }

        Iterator<Map.Entry<String, JsonNode>> aliases = locations.path("alias_codes").fields();
        while (aliases.hasNext()) {
            Map.Entry<String, JsonNode> alias = aliases.next();
            // Each alias key holds an array of codes; iterating a non-array value yields nothing.
            for (JsonNode code : alias.getValue()) {
                datasource.getAliasCodes().computeIfAbsent(alias.getKey(), key -> Sets.newConcurrentHashSet())
                        .add(code.asText());
            }
        }
    }

    public static void setUpAirlineDatasource(File file) throws Exception {
        AirlineDatasource datasource = AirlineDatasource.get();

        // The file is a top-level array of airline objects, each with code and name.
        for (JsonNode airline : MAPPER.readTree(file)) {
            String code = airline.get("code").asText();
            datasource.getAirlineCodes().put(code, airline.get("name").asText());
            // hasNonNull skips an absent or JSON-null marketing_airline_code, so only airlines
            // that have one get an entry.
            if (airline.hasNonNull("marketing_airline_code")) {
                datasource.getMarketingAirlineCodes().put(code, airline.get("marketing_airline_code").asText());
            }
        }
    }
}
