/*
 * Checks that loading the datasources fills the map instances already held, and checks the lookup
 * rules built on them.
 */
package wego.mothership.core.datasources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

import wego.core.datasources.CurrencyDatasource;
import wego.curiosity.core.TestData;

public class DatasourcesTest {

    @Test
    public void setUpFillsTheMapsAlreadyHeldAndTheirRulesHold() throws Exception {
        // These references are taken before loading and read afterwards, so the assertions pass
        // only if setUp fills these same maps.
        Map<String, Set<String>> cityCodes = LocationDatasource.get().getCityCodes();
        Map<String, String> airlineCodes = AirlineDatasource.get().getAirlineCodes();
        // The rates are cleared so the conversion uses only the rates loaded from the file.
        CurrencyDatasource.get().getExchangeRates().clear();
        TestData.loadDatasources();

        LocationDatasource locations = LocationDatasource.get();
        assertEquals(ImmutableSet.of("LHR", "LGW"), cityCodes.get("LON"));
        assertEquals(ImmutableSet.of("DMK"), locations.getAliasCodes().get("BKK"));
        assertEquals("GB", locations.getLocationCodes().get("LON"));
        assertEquals("MY", locations.getAirports().get("SZB").getCountryCode());
        // An airport equals its city, and two airports in one city equal each other. An identical
        // unknown code equals itself, and null equals nothing.
        assertTrue(locations.equals("LHR", "LON"));
        assertTrue(locations.equals("LHR", "LGW"));
        assertTrue(locations.equals("ZZZ", "ZZZ"));
        assertFalse(locations.equals("SIN", "KUL"));
        assertFalse(locations.equals("SIN", null));

        assertEquals("SilkAir", airlineCodes.get("MI"));
        assertEquals("SQ", AirlineDatasource.get().getMarketingAirlineCodes().get("MI"));
        assertNull(AirlineDatasource.get().getMarketingAirlineCodes().get("SQ"));

        // 135 SGD converting to 100 USD implies 1.35 SGD per USD in the file, within 0.001.
        assertEquals(100, CurrencyDatasource.get().convertToUsd(135, "SGD"), 0.001);
    }
}
