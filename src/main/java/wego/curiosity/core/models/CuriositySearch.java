/*
 * Search state shared by concurrent workers. It holds the fares found, a queue of pending
 * exchanges with parsers, fare error names and AtomicInteger counters. It also holds lazily
 * created parameter and log maps and point-of-sale settings. addTripFare keeps search and trip
 * totals in step, while addExchangeWithParser and pollExchange keep exchangesCount matched to the
 * queue.
 */
package wego.curiosity.core.models;

import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.typesafe.config.Config;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.joda.time.DateTime;

import wego.core.helpers.datetime.TimeWithMsHelper;
import wego.curiosity.core.Parser;
import wego.mothership.core.models.Search;

public class CuriositySearch extends Search<CuriosityTrip> {

    public CuriositySearch() {
        super();
    }

    public AtomicInteger faresCount = new AtomicInteger();
    public AtomicInteger getFaresCount() {
        return faresCount;
    }

    private final Collection<CuriosityFare> fares = Queues.newConcurrentLinkedQueue();
    public Collection<CuriosityFare> getFares() {
        return fares;
    }
    /**
     * Adds the fare to both the search and the trip and increments both counters, so each count
     * matches its collection as long as fares are added only here.
     */
    public void addTripFare(CuriosityTrip trip, CuriosityFare fare) {
        getFaresCount().incrementAndGet();
        getFares().add(fare);
        trip.getFaresCount().incrementAndGet();
        trip.getFares().add(fare);
    }

    private String adultsCountString;
    public String getAdultsCountString() {
        // The string is cached on the first call, so a later change to the adults count is not
        // reflected.
        if (adultsCountString == null)
            return adultsCountString = Integer.toString(getAdultsCount());
        else
            return adultsCountString;
    }

    private String childrenCountString;
    public String getChildrenCountString() {
        if (childrenCountString == null)
            return childrenCountString = Integer.toString(getChildrenCount());
        else
            return childrenCountString;
    }

    private final AtomicInteger doneExchangesCount = new AtomicInteger();
    public AtomicInteger getDoneExchangesCount() {
        return doneExchangesCount;
    }
    private final AtomicInteger exchangesCount = new AtomicInteger();
    public AtomicInteger getExchangesCount() {
        return exchangesCount;
    }
    private final ConcurrentLinkedQueue<Exchange> exchanges =
            Queues.newConcurrentLinkedQueue();
    /**
     * Queues the exchange after attaching the parser, then counts it. pollExchange decrements only
     * when it actually removed an exchange, so polling an empty queue returns null and leaves the
     * count unchanged.
     */
    public void addExchangeWithParser(Exchange exchange, Parser parser) {
        exchanges.add(exchange.setParser(parser));
        exchangesCount.incrementAndGet();
    }
    public Exchange pollExchange() {
        Exchange exchange = exchanges.poll();
        if (exchange != null) {
            exchangesCount.decrementAndGet();
        }
        return exchange;
    }

    /**
     * A concurrent set that stores each exception class name once, while fareErrorsCount counts
     * every call. For example, two FarePriceException errors leave one name and a count of 2.
     */
    private final Collection<String> fareErrors = Collections.newSetFromMap(
            new ConcurrentHashMap<String, Boolean>());
    public Collection<String> getFareErrors() {
        return fareErrors;
    }
    public void addFareError(Exception e) {
        fareErrors.add(e.getClass().getSimpleName());
        fareErrorsCount.incrementAndGet();
    }
    private final AtomicInteger fareErrorsCount = new AtomicInteger();
    public AtomicInteger getFareErrorsCount() {
        return fareErrorsCount;
    }

    private AtomicInteger concurrencyLevel;
    public void setConcurrencyLevel(AtomicInteger concurrencyLevel) {
        this.concurrencyLevel = concurrencyLevel;
    }
    public AtomicInteger getConcurrencyLevel() {
        return concurrencyLevel;
    }

    /**
     * Always reports the search as active.
     */
    public boolean isInactive() {
        return false;
    }

    /**
     * Captured when the object is constructed, so getProcessingTime returns the milliseconds
     * elapsed since then.
     */
    private final long startedProcessingAt = System.currentTimeMillis();
    public long getProcessingTime() {
        return System.currentTimeMillis() - startedProcessingAt;
    }

    private String posProviderCode;
    public String getPosProviderCode() {
        return posProviderCode;
    }
    public CuriositySearch setPosProviderCode(String posProviderCode) {
        this.posProviderCode = posProviderCode;
        return this;
    }

    private Config posConfig;
    public Config getPosConfig() {
        return posConfig;
    }
    public CuriositySearch setPosConfig(Config posConfig) {
        this.posConfig = posConfig;
        return this;
    }

    @Override
    public void setTrips(List<CuriosityTrip> trips) {
        // The inherited createKey is called right after the new trips are stored.
        super.setTrips(trips);
        createKey();
    }

    // application parameters
    private Map<String, Object> params;
    public Map<String, Object> getParams() {
        return params;
    }
    /**
     * Creates the concurrent map on the first call and returns that same map afterwards; until
     * then getParams returns null.
     */
    public Map<String, Object> createParams() {
        if (params == null) {
            params = Maps.newConcurrentMap();
            return params;
        }
        return params;
    }
    /**
     * Unchecked cast to the caller's type, so a wrong type fails with ClassCastException where the
     * caller assigns it. Returns null when no map exists or the key is absent.
     */
    public <T> T getParamObject(String key) {
        if (params == null)
            return null;
        return (T) params.get(key);
    }
    /**
     * Returns an empty string both when no map exists and when the key is absent; otherwise
     * returns the value's toString.
     */
    public String getParamString(String key) {
        if (params == null)
            return "";
        Object param = params.get(key);
        return param == null ? "" : param.toString();
    }

    private DateTime updatedAt;
    public DateTime getUpdatedAt() {
        return updatedAt;
    }
    public void setUpdatedAt(DateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getLocale() {
        return getParamLocale();
    }

    // logging

    public ToStringBuilder log() {
        // Includes createKey's result, the creation time formatted with milliseconds, and the
        // elapsed processing time in ms.
        return new ToStringBuilder(this)
                .append("search_id", getId())
                .append("key", createKey())
                .append("created_at", TimeWithMsHelper.FORMATTER.print(getCreatedAt()))
                .append("processing_time", getProcessingTime());
    }

    private Map<String, Object> logParams;
    public Map<String, Object> getLogParams() {
        return logParams;
    }
    /**
     * Creates the log map on first use, so callers need no setup step.
     */
    public void addLogParam(String key, Object value) {
        createLogParams().put(key, value);
    }
    /**
     * Synchronized so that concurrent first calls all end up sharing one map.
     */
    public synchronized Map<String, Object> createLogParams() {
        if (logParams == null) {
            logParams = Maps.newConcurrentMap();
            return logParams;
        }
        return logParams;
    }

}
