/*
 * Generic search model over a trip type: passenger counts, cabin, site and user country, provider
 * filters, locale, creation time and an atomic error counter. createKey turns the trips, passenger
 * counts and cabin into one string. Searches that agree on those get the same key whatever their
 * other fields.
 */
package wego.mothership.core.models;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

import wego.mothership.core.enums.Cabin;

public class Search<T extends Trip> {

    private String id;
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    private DateTime createdAt;
    public DateTime getCreatedAt() {
        return createdAt;
    }
    public void setCreatedAt(DateTime createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Starts as an empty list; setTrips stores the caller's list itself, so later changes to it
     * show here.
     */
    private List<T> trips = Lists.newArrayList();
    public List<T> getTrips() {
        return trips;
    }
    public void setTrips(List<T> trips) {
        this.trips = trips;
    }

    private int adultsCount;
    public int getAdultsCount() {
        return adultsCount;
    }
    public void setAdultsCount(int adultsCount) {
        this.adultsCount = adultsCount;
    }

    private int childrenCount;
    public int getChildrenCount() {
        return childrenCount;
    }
    public void setChildrenCount(int childrenCount) {
        this.childrenCount = childrenCount;
    }

    /**
     * Adults plus children, e.g. 2 and 1 give 3; there are no range checks, so negative counts
     * pass through.
     */
    public int getPassengersCount() {
        return adultsCount + childrenCount;
    }

    public boolean hasChildren() {
        return childrenCount > 0;
    }

    private Cabin cabin;
    public Cabin getCabin() {
        return cabin;
    }
    public void setCabin(Cabin cabin) {
        this.cabin = cabin;
    }

    private String countrySiteCode;
    public String getCountrySiteCode() {
        return countrySiteCode;
    }
    public void setCountrySiteCode(String countrySiteCode) {
        this.countrySiteCode = countrySiteCode;
    }

    private String userCountryCode;
    public String getUserCountryCode() {
        return userCountryCode;
    }
    public void setUserCountryCode(String userCountryCode) {
        this.userCountryCode = userCountryCode;
    }

    // null = every provider
    private Collection<String> providerCodes;
    public Collection<String> getProviderCodes() {
        return providerCodes;
    }
    public void setProviderCodes(Collection<String> providerCodes) {
        this.providerCodes = providerCodes;
    }

    /**
     * Provider codes to leave out; starts null.
     */
    private Collection<String> noProviderCodes;
    public Collection<String> getNoProviderCodes() {
        return noProviderCodes;
    }
    public void setNoProviderCodes(Collection<String> noProviderCodes) {
        this.noProviderCodes = noProviderCodes;
    }

    private String paramLocale;
    public String getParamLocale() {
        return paramLocale;
    }
    public void setParamLocale(String paramLocale) {
        this.paramLocale = paramLocale;
    }

    private final AtomicInteger errorsCount = new AtomicInteger();
    public AtomicInteger getErrorsCount() {
        return errorsCount;
    }
    /**
     * Increments the counter atomically; the throwable itself is not kept.
     */
    public void addError(Throwable e) {
        errorsCount.incrementAndGet();
    }

    public String createKey() {
        List<String> tripKeys = Lists.newArrayList();
        // Order matters: the same trips in another order give another key.
        for (T trip : trips) {
            tripKeys.add(trip.createKey());
        }
        // Trip keys are joined by commas, then passengers and cabin by colons. Trip keys k1 and k2
        // with 2 adults, 0 children and cabin economy give k1,k2:2:0:economy, and a null cabin
        // gives k1,k2:2:0:. Only the outer joiner replaces nulls, so a null trip key throws.
        return Joiner.on(":").useForNull("").join(Joiner.on(",").join(tripKeys), adultsCount, childrenCount, cabin);
    }
}
