/*
 * Mutable fare record: ids tying it to a search, trip and provider, and a price in its currency
 * with per-adult, per-child and USD amounts. It also holds a marketing airline, free-form params
 * and a booking URL. The add methods accumulate into the price fields, and PriceComparator orders
 * fares by price.
 */
package wego.mothership.core.models;

import java.util.Comparator;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Fare {

    private String id;
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    private String searchId;
    public String getSearchId() {
        return searchId;
    }
    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    private String tripId;
    public String getTripId() {
        return tripId;
    }
    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    private String providerCode;
    public String getProviderCode() {
        return providerCode;
    }
    public void setProviderCode(String providerCode) {
        this.providerCode = providerCode;
    }

    private String currencyCode;
    public String getCurrencyCode() {
        return currencyCode;
    }
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * Total in currencyCode; starts at 0.0.
     */
    private double price;
    public double getPrice() {
        return price;
    }
    public void setPrice(double price) {
        this.price = price;
    }
    /**
     * Accumulates: addPrice(40) then addPrice(60) on a new fare gives 100, while setPrice replaces
     * the value.
     */
    public void addPrice(double price) {
        this.price += price;
    }

    /**
     * Kept beside the total; nothing here checks that the per-passenger amounts add up to price.
     */
    private double pricePerAdult;
    public double getPricePerAdult() {
        return pricePerAdult;
    }
    public void setPricePerAdult(double pricePerAdult) {
        this.pricePerAdult = pricePerAdult;
    }
    public void addPricePerAdult(double pricePerAdult) {
        this.pricePerAdult += pricePerAdult;
    }

    private double pricePerChild;
    public double getPricePerChild() {
        return pricePerChild;
    }
    public void setPricePerChild(double pricePerChild) {
        this.pricePerChild = pricePerChild;
    }
    public void addPricePerChild(double pricePerChild) {
        this.pricePerChild += pricePerChild;
    }

    /**
     * Set from outside; nothing in this class derives it from price and currencyCode.
     */
    private double priceUsd;
    public double getPriceUsd() {
        return priceUsd;
    }
    public void setPriceUsd(double priceUsd) {
        this.priceUsd = priceUsd;
    }

    private String marketingAirlineCode;
    public String getMarketingAirlineCode() {
        return marketingAirlineCode;
    }
    public void setMarketingAirlineCode(String marketingAirlineCode) {
        this.marketingAirlineCode = marketingAirlineCode;
    }

    private String description;
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Starts null, so a map must be set before entries can be added.
     */
    private Map<String, Object> params;
    public Map<String, Object> getParams() {
        return params;
    }
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    private String url;
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    // cheapest first
    public static class PriceComparator<T extends Fare> implements Comparator<T> {
        @Override
        public int compare(T fare, T otherFare) {
            // Double.compare gives a total order: prices 120.0 and 95.5 compare positive, so 95.5
            // sorts first; NaN sorts after every number, and -0.0 before 0.0.
            return Double.compare(fare.getPrice(), otherFare.getPrice());
        }
    }
}
