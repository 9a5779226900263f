/*
 * Process-wide singleton holding exchange rates, filled by Datasources, that converts amounts to
 * US dollars.
 */
package wego.core.datasources;

import com.google.common.collect.Maps;

import java.util.Map;

public class CurrencyDatasource {

    private static final CurrencyDatasource INSTANCE = new CurrencyDatasource();

    public static CurrencyDatasource get() {
        return INSTANCE;
    }

    // currency code -> units per US dollar
    private final Map<String, Double> exchangeRates = Maps.newConcurrentMap();

    public Map<String, Double> getExchangeRates() {
        return exchangeRates;
    }

    public double convertToUsd(double amount, String currencyCode) {
        // Divides by units per dollar, e.g. 135 at a rate of 1.35 gives 100 USD; the currency must
        // have a loaded rate, because unboxing a missing one throws.
        return amount / exchangeRates.get(currencyCode);
    }
}
