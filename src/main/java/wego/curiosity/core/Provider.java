/*
 * Runs one provider's share of a fare search as an abstract servlet-context listener. The
 * constructor loads provider.conf, sets up controller routes, two HTTP clients, a search executor
 * and a no-op placeholder engine. performSearch filters the search, sets trip cache data, lets the
 * engine and the subclass veto it, has the subclass prepare exchanges per trip, then starts
 * searchConcurrencyLevel chains of performNextExchange; each response or failure triggers the next
 * poll, and the chain that brings the shared counter to zero finalizes. Parsers return fares
 * through postFares, postOnewayFares and postFare, which check each fare, give it an id and hand
 * it to the engine. contextInitialized loads the real engine by class name and contextDestroyed
 * closes everything.
 */
package wego.curiosity.core;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ning.http.client.AsyncCompletionHandlerBase;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.FluentStringsMap;
import com.ning.http.client.Request;
import com.ning.http.client.Response;
import com.ning.http.client.filter.FilterContext;
import com.ning.http.client.filter.FilterException;
import com.ning.http.client.filter.RequestFilter;

import com.typesafe.config.ConfigFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wego.core.CoreEngine;
import wego.core.SystemEngine;
import wego.core.helpers.FileHelper;
import wego.core.helpers.MapHelper;
import wego.curiosity.core.models.CuriosityFare;
import wego.curiosity.core.models.CuriositySearch;
import wego.curiosity.core.models.CuriosityTrip;
import wego.curiosity.core.models.Exchange;
import wego.mothership.core.datasources.Datasources;
import wego.mothership.core.models.Fare;

/**
 * Subclasses supply prepareExchanges and pass a Controller to the constructor, which takes the
 * provider code from it.
 */
public abstract class Provider implements ServletContextListener {

  /**
   * Named after the runtime subclass, so each provider logs under its own class name.
   */
  protected Logger logger = LoggerFactory.getLogger(getClass());
  private Controller controller;
  protected CoreEngine coreEngine;
  /**
   * Read once from config; it is both the number of parallel exchange chains per search and the
   * error count at which the chains stop.
   */
  private int searchConcurrencyLevel;
  private final String providerCode;
  /**
   * Set to the no-op base engine during construction and replaced in contextInitialized when the
   * named engine class loads.
   */
  private ProviderEngine providerEngine;
  /**
   * Used for every exchange request, while asyncHttpClient is only exposed through its getter.
   */
  private AsyncHttpClient performAsyncHttpClient;
  private AsyncHttpClient asyncHttpClient;
  /**
   * Runs performSearch work outside development; its threads are daemons, so they do not keep the
   * JVM alive.
   */
  private ExecutorService searchExecutor;

  public Logger getLogger() {
    return logger;
  }

  public Controller getController() {
    return controller;
  }

  /**
   * Both controller setup calls read the same path, and the controller is stored only after both
   * succeed; any failure becomes a RuntimeException, which aborts the constructor.
   */
  public void setUpController(Controller controller) {
    try {
      String path = coreEngine.getConfig().getString("routes.json.path");
      controller.setUpPosConfigs(path).setUpRoutes(path);
      this.controller = controller;
    } catch (Exception e) {
      throw new RuntimeException("Failed to set up controller routes", e);
    }
  }

  public CoreEngine getCoreEngine() {
    return coreEngine;
  }

  /**
   * The leading slash makes the resource resolve from the classpath root. If a "provider" block
   * exists, its keys win and the whole file is the fallback, so provider.search.concurrency.level
   * overrides search.concurrency.level.
   */
  private void setUpCoreEngine() {
    coreEngine =
        new CoreEngine().setConfig(ConfigFactory.parseResources(getClass(), "/provider.conf"));
    coreEngine.setName(providerCode);
    if (coreEngine.getConfig().hasPath("provider")) {
      coreEngine.setConfig(coreEngine.getConfig().getConfig("provider")
          .withFallback(coreEngine.getConfig()));
      logger.info("Prepended provider config");
    }
  }

  public String getProviderCode() {
    return providerCode;
  }

  /**
   * Must include "provider.conf" config resource file.
   * 
   * @see CoreEngine
   * @see ProviderEngine
   */
  public Provider(Controller controller) {
    // Order matters: the provider code names the engine and the thread pools, and the core engine
    // config must exist before routes, parameters and datasources read from it.
    this.providerCode = controller.getProviderCode();
    setUpCoreEngine();
    setUpController(controller);
    setUpAsyncHttpClient();
    setUpSearchExecutor();
    setUpParameters();
    setUpDevelopmentProviderEngine();
    setUpDevelopmentDatasources();
  }

  private void setUpParameters() {
    // A missing key makes Typesafe Config throw, which aborts construction. With a value of 0,
    // performSearch starts no chain.
    searchConcurrencyLevel = coreEngine.getConfig().getInt("search.concurrency.level");
    logger.info("Set up [search_concurrency_level={}]", searchConcurrencyLevel);
  }

  public String getLogLevel() {
    if (SystemEngine.isDevelopmentEnvironment()) {
      return "DEBUG";
    } else {
      return "INFO";
    }
  }

  /**
   * Called from the constructor so the engine is never null before contextInitialized runs.
   */
  public void setUpDevelopmentProviderEngine() {
    providerEngine = new ProviderEngine();
  }

  public AsyncHttpClient getAsyncHttpClient() {
    return asyncHttpClient;
  }

  /**
   * Each client gets its own cached daemon pool, so thread names such as
   * "<code>-perform-async-http-client-0" show which client a thread serves.
   */
  private void setUpAsyncHttpClient() {
    logger.info("Setting up async http client");
    asyncHttpClient =
        new AsyncHttpClient(getAsyncHttpClientConfigBuilder()
            .setExecutorService(
                Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true)
                    .setNameFormat(providerCode + "-async-http-client-%s").build())).build());
    performAsyncHttpClient =
        new AsyncHttpClient(getAsyncHttpClientConfigBuilder()
            .setExecutorService(
                Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true)
                    .setNameFormat(providerCode + "-perform-async-http-client-%s").build()))
            .build());
    logger.info("Set up async http client");
  }

  /**
   * Builds a fresh builder on each call, so the two clients share settings but not state, and
   * subclasses can override it to change them. If the default SSL context cannot be obtained, the
   * error is logged and null is passed on.
   */
  protected AsyncHttpClientConfig.Builder getAsyncHttpClientConfigBuilder() {
    SSLContext sslContext = null;
    try {
      sslContext = SSLContext.getDefault();
    } catch (Exception e) {
      logger.error("Failed to get SSL context", e);
    }
    AsyncHttpClientConfig.Builder builder =
        new AsyncHttpClientConfig.Builder()
            .setUserAgent(
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_5) "
                    + "AppleWebKit/537.36 (KHTML, like Gecko) " + "Chrome/27.0.1453.116 Safari/537.36")
            .setSSLContext(sslContext).setCompressionEnabled(true)
            .setConnectionTimeoutInMs(60000).setRequestTimeoutInMs(60000)
            .setMaximumConnectionsPerHost(9).setFollowRedirects(true);
    // In development only, adds a filter that logs form params and the string body at debug level
    // and returns the context unchanged.
    if (SystemEngine.isDevelopmentEnvironment()) {
      builder.addRequestFilter(new RequestFilter() {
        public FilterContext filter(FilterContext ctx) throws FilterException {
          Request request = ctx.getRequest();
          if (logger.isDebugEnabled()) {
            if (request.getParams() != null && !request.getParams().isEmpty()) {
              logger.debug("-- POST params --");
              FluentStringsMap params = request.getParams();
              for (Map.Entry<String, List<String>> param : params.entrySet()) {
                // A param with several values is printed joined by "/", so a=[1,2] logs as "a:
                // 1/2".
                logger.debug("- {}: {}", param.getKey(), Joiner.on("/").join(param.getValue()));
              }
            }
            if (request.getStringData() != null) {
              logger.debug("-- POST body --");
              logger.debug("{}", request.getStringData());
            }
          }
          return ctx;
        }
      });
    }
    return builder;
  }

  /**
   * @see Datasources
   */
  private void setUpDevelopmentDatasources() {
    // Runs only in development. Each datasource sits in its own try, so a missing currencies file
    // still lets locations and airlines load.
    if (SystemEngine.isDevelopmentEnvironment()) {
      logger.info("Setting up datasources");
      try {
        Datasources.setUpCurrencyDatasource(FileHelper.getFile(
            coreEngine.getConfig().getString("currencies.json"), Provider.class));
      } catch (Exception e) {
        logger.error("Failed to set up currency datasource", e);
      }
      try {
        Datasources.setUpLocationDatasource(FileHelper.getFile(
            coreEngine.getConfig().getString("locations.json"), Provider.class));
      } catch (Exception e) {
        logger.error("Failed to set up location datasource", e);
      }
      try {
        Datasources.setUpAirlineDatasource(FileHelper.getFile(
            coreEngine.getConfig().getString("airlines.json"), Provider.class));
      } catch (Exception e) {
        logger.error("Failed to set up airline datasource", e);
      }
      logger.info("Set up datasources");
    }
  }

  /**
   * Prepares the exchanges of every trip and starts performing them, inline in development and
   * on the search executor otherwise.
   */
  public void performSearch(CuriositySearch search) {
    // Holds all the work, so the same code can run inline or on the executor.
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // An exclusion list containing this code skips the search. A non-null inclusion list must
        // contain it: with providerCodes [x, y] and code z, the search is skipped.
        if (search.getNoProviderCodes() != null
            && search.getNoProviderCodes().contains(providerCode)) {
          logger.info("{} - Skip perform search ~> search.getNoProviderCodes().contains(providerCode)",
              search.log());
          return;
        }
        if (search.getProviderCodes() != null && !search.getProviderCodes().contains(providerCode)) {
          logger.info("{} - Skip perform search ~> !search.getProviderCodes().contains(providerCode)",
              search.log());
          return;
        }
        // The controller can veto the search before any cache data or exchange is set up.
        if (!controller.checkSearchBeforePerforming(search)) {
          logger.info("Skip perform search ~> !controller.checkSearchBeforePerforming(search)");
          return;
        }
        // Cache key and period are set on every trip before the prepare hooks, so the hooks can
        // read them.
        for (CuriosityTrip trip : search.getTrips()) {
          trip.setCacheKey(controller.getTripCacheKey(search, trip));
          trip.setCachePeriod(controller.getTripCachePeriod(search, trip));
        }
        try {
          // The engine's hook runs first, then the subclass hook; a false from either returns
          // before any exchange is prepared.
          if (!providerEngine.prepareSearch(search)) {
            logger.info("{} - Skip search ~> Return false from providerEngine.prepareSearch(search)",
                search.log());
            return;
          }
          if (!prepareSearch(search)) {
            if (logger.isDebugEnabled()) {
              logger.debug("{} - Skip search ~> Return false from prepareSearch", search.log());
            }
            return;
          }
          for (CuriosityTrip trip : search.getTrips()) {
            try {
              // A failure for one trip is logged and the other trips are still prepared.
              prepareExchanges(search, trip);
            } catch (Exception e) {
              logger.error("{} - Failed to prepareExchanges", search.log(), e);
            }
          }
          if (logger.isDebugEnabled()) {
            logger.debug("{} - Prepared {} exchange(s)", search.log(), search.getExchangesCount());
          }
          // The counter starts at the number of chains about to run. Each chain decrements it once
          // when it stops. With level 3 and 2 exchanges, the third chain finds nothing and drops
          // it to 2, and the first two drop it to 1 and then 0 after their responses, which
          // triggers finalizeSearch.
          search.setConcurrencyLevel(new AtomicInteger(searchConcurrencyLevel));
          for (int i = 0; i < searchConcurrencyLevel; i++) {
            performNextExchange(search);
          }
        } catch (Throwable e) {
          logger.error("{} - Failed to execute search executor", search.log(), e);
        }
      }
    };
    // Development runs on the caller's thread; otherwise performSearch returns as soon as the task
    // is handed to the executor.
    if (SystemEngine.isDevelopmentEnvironment()) {
      runnable.run();
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("{} - Executing search executor", search.log());
      }
      searchExecutor.execute(runnable);
      if (logger.isDebugEnabled()) {
        logger.debug("{} - Executed search executor", search.log());
      }
    }
  }

  private void setUpSearchExecutor() {
    searchExecutor =
        Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true)
            .setNameFormat(providerCode + "-search-executor-%s").build());
  }

  /**
   * One step of a chain: it takes the next exchange, sends it, and the response or failure handler
   * calls this method again.
   */
  private void performNextExchange(final CuriositySearch search) {
    final Exchange exchange = search.pollExchange();
    boolean exchangeValid = true;
    if (exchange == null) {
      exchangeValid = false;
    }
    if (search.isInactive()) {
      exchangeValid = false;
      logger.info("{} - Skip performNextExchange ~> search.isInactive()", search.log());
    }
    // Errors are counted across all chains: with level 3, after the third error every chain stops
    // at its next call.
    if (search.getErrorsCount().get() >= searchConcurrencyLevel) {
      exchangeValid = false;
      logger
          .info(
              "{} - Skip performNextExchange ~> search.getErrorsCount().get() >= searchConcurrencyLevel",
              search.log());
    }
    if (!exchangeValid) {
      // Only the call that brings the counter to zero finalizes, so finalizeSearch runs at most
      // once per search.
      if (search.getConcurrencyLevel().decrementAndGet() == 0) {
        try {
          if (logger.isDebugEnabled()) {
            logger.debug("{} - Finalizing search", search.log());
          }
          providerEngine.finalizeSearch(search);
          logger
              .info(
                  "{} - Finalized search [done_exchanges_count={},fares_count={},invalid_fares_count={},errors_count={}]",
                  search.log(), search.getDoneExchangesCount(), search.getFaresCount(),
                  search.getFareErrorsCount(), search.getErrorsCount());
        } catch (Exception e) {
          logger.error("{} - Failed to finalize search", search.log(), e);
        }
      }
      return;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("{} - Request url {} ", search.log(), exchange.getRequest().getUrl());
    }
    // Marks whether onThrowable already ran, so the outer catch does not record the same error
    // again or start an extra chain.
    final AtomicBoolean throwableHandled = new AtomicBoolean();
    try {
      AsyncCompletionHandlerBase asyncCompletionHandlerBase = new AsyncCompletionHandlerBase() {
        @Override
        public Response onCompleted(Response response) throws Exception {
          search.setUpdatedAt(DateTime.now());
          // Throwing here skips parsing; on the development path the catch below hands it to
          // onThrowable, which records the error and continues the chain.
          if (response.getStatusCode() >= 400) {
            logger.warn("{} - Error response [http_code={},response_body={}]", search.log(),
                response.getStatusCode(), response.getResponseBody());
            throw new RuntimeException("Response error " + response.getStatusCode());
          }
          // In development with debug logging, each raw response body is saved under test-output
          // with a millisecond timestamp in its name.
          if (SystemEngine.isDevelopmentEnvironment()) {
            if (logger.isDebugEnabled()) {
              FileHelper.writeFile("test-output/connection" + System.currentTimeMillis(),
                  response.getResponseBody());
            }
          }
          // Parse failures are recorded on the search, but the exchange still counts as done and
          // the chain moves on.
          try {
            if (logger.isDebugEnabled()) {
              logger.debug("{} - Parsing response", search.log());
            }
            exchange.getParser().parse(Provider.this, search, exchange.getTrip(),
                exchange.setResponse(response));
            if (logger.isDebugEnabled()) {
              logger.debug("{} - Parsed response", search.log());
            }
          } catch (Exception e) {
            search.addError(e);
            logger.error("{} - Failed to process response", search.log(), e);
          }
          search.getDoneExchangesCount().incrementAndGet();
          performNextExchange(search);
          return response;
        }

        @Override
        public void onThrowable(Throwable e) {
          throwableHandled.set(true);
          logger.error("{} - Failed to get response [request_url={}]", search.log(), exchange
              .getRequest().getUrl(), e);
          search.addError(e);
          performNextExchange(search);
        }
      };
      if (SystemEngine.isDevelopmentEnvironment()) {
        try {
          // The blocking get keeps development single-threaded, so the whole chain recurses on the
          // caller's stack.
          Response response = performAsyncHttpClient.executeRequest(exchange.getRequest()).get();
          asyncCompletionHandlerBase.onCompleted(response);
        } catch (Exception e) {
          asyncCompletionHandlerBase.onThrowable(e);
        }
      } else {
        // The handler runs on the client's pool thread, and the next exchange is started from
        // inside that callback.
        performAsyncHttpClient.executeRequest(exchange.getRequest(), asyncCompletionHandlerBase);
      }
    } catch (Exception e) {
      logger.error("{} - Failed to perform next exchange", search.log(), e);
      if (!throwableHandled.get()) {
        search.addError(e);
        performNextExchange(search);
      }
    }
  }

  /**
   * Subclass hook that can veto a search after the engine accepts it; the default lets every
   * search proceed.
   */
  protected boolean prepareSearch(CuriositySearch search) throws Exception {
    return true;
  }

  /**
   * Called once per trip after both prepare hooks pass; exceptions are logged per trip.
   * performNextExchange later takes exchanges from the search through pollExchange.
   */
  protected abstract void prepareExchanges(CuriositySearch search, CuriosityTrip trip)
      throws Exception;

  /**
   * Sorts both sides before pairing.
   */
  public void postOnewayFares(CuriositySearch search, CuriosityTrip trip,
      Collection<CuriosityFare> outboundFares, Collection<CuriosityFare> inboundFares) {
    postOnewayFares(search, trip, outboundFares, inboundFares, true);
  }

  /**
   * Per-side cap used when the full cross product would exceed 35 × 35 = 1225 pairs.
   */
  private static int ONEWAY_FARES_LIMIT = 35;
  private static final Fare.PriceComparator<CuriosityFare> PRICE_COMPARATOR =
      new Fare.PriceComparator<CuriosityFare>();

  /**
   * Builds round-trip fares by pairing each outbound one-way fare with each inbound one, then
   * posts every pair.
   */
  public void postOnewayFares(CuriositySearch search, CuriosityTrip trip,
      Collection<CuriosityFare> outboundFares, Collection<CuriosityFare> inboundFares,
      boolean sortIt) {
    // A one-way trip posts the outbound fares unchanged and ignores the inbound ones.
    if (trip.isOneway()) {
      postFares(search, trip, outboundFares);
    } else {
      Collection<CuriosityFare> outbound = null;
      Collection<CuriosityFare> inbound = null;
      if (sortIt) {
        // sortedCopy leaves the inputs untouched. With the cap below, the fares kept are the
        // earliest ones in comparator order.
        outbound = Ordering.from(Provider.PRICE_COMPARATOR).sortedCopy(outboundFares);
        inbound = Ordering.from(Provider.PRICE_COMPARATOR).sortedCopy(inboundFares);
      } else {
        outbound = outboundFares;
        inbound = inboundFares;
      }
      int outboundIndex = 0;
      int inboundIndex = 0;
      int outboundLimit = outbound.size();
      int inboundLimit = inbound.size();
      // 40 outbound × 20 inbound = 800 ≤ 1225, so all 800 pairs are tried. 50 × 30 = 1500 > 1225
      // caps both sides at 35, which gives 35 × 30 pairs.
      if (outboundLimit * inboundLimit > ONEWAY_FARES_LIMIT * ONEWAY_FARES_LIMIT) {
        outboundLimit = ONEWAY_FARES_LIMIT;
        inboundLimit = ONEWAY_FARES_LIMIT;
      }
      Iterator<CuriosityFare> outboundIterator = outbound.iterator();
      for (; outboundIterator.hasNext() && outboundIndex < outboundLimit; outboundIndex++) {
        CuriosityFare outboundFare = outboundIterator.next();
        Iterator<CuriosityFare> inboundIterator = inbound.iterator();
        // inboundIndex counts only pairs actually posted, so skipped currency mismatches do not
        // use up the inbound cap.
        while (inboundIterator.hasNext() && inboundIndex < inboundLimit) {
          CuriosityFare inboundFare = inboundIterator.next();
          // Pairs whose currency codes differ are logged and not posted.
          if (!StringUtils.equals(outboundFare.getCurrencyCode(), inboundFare.getCurrencyCode())) {
            logger.error("{} - Fares are in the same currency code [outbound_fare={},inbound_fare={}]",
                search.log(), outboundFare, inboundFare);
          } else {
            CuriosityFare fare = CuriosityFare.newFromTrip(trip);
            fare.setCurrencyCode(outboundFare.getCurrencyCode());
            fare.setOutboundSegments(outboundFare.getOutboundSegments());
            // The inbound leg comes from the inbound fare's outbound segments, because each
            // one-way fare holds its only leg as outbound.
            fare.setInboundSegments(inboundFare.getOutboundSegments());
            // Total, per-adult and per-child prices each get both legs' values added.
            fare.addPrice(outboundFare.getPrice());
            fare.addPrice(inboundFare.getPrice());
            fare.addPricePerAdult(outboundFare.getPricePerAdult());
            fare.addPricePerAdult(inboundFare.getPricePerAdult());
            fare.addPricePerChild(outboundFare.getPricePerChild());
            fare.addPricePerChild(inboundFare.getPricePerChild());
            Map<String, Object> outboundParams = outboundFare.getParams();
            Map<String, Object> inboundParams = inboundFare.getParams();
            // The merge goes into a new map; on a key clash the inbound value wins because it is
            // put last.
            Map<String, Object> params = Maps.newHashMap();
            if (MapHelper.isPresent(outboundParams)) {
              params.putAll(outboundParams);
            }
            if (MapHelper.isPresent(inboundParams)) {
              params.putAll(inboundParams);
            }
            fare.setParams(params);
            // Descriptions are joined only when both are non-blank, so "A" and "B" become "A / B".
            if (StringUtils.isNotBlank(outboundFare.getDescription())
                && StringUtils.isNotBlank(inboundFare.getDescription())) {
              fare.setDescription(StringUtils.join(new String[] {outboundFare.getDescription(),
                  " / ", inboundFare.getDescription()}));
            }
            postFare(search, trip, fare);
            inboundIndex++;
          }
        }
        // Resets the inbound cap counter for the next outbound fare.
        inboundIndex = 0;
      }
    }
  }

  /**
   * The fare count is only computed when debug is on, because only debug lines use it.
   */
  public void postFares(CuriositySearch search, CuriosityTrip trip, Collection<CuriosityFare> fares) {
    int faresCount = 0;
    if (logger.isDebugEnabled()) {
      faresCount = fares.size();
      logger.debug("{} - Posting fares [fares_count={}]", search.log(), faresCount);
    }
    for (CuriosityFare fare : fares) {
      postFare(search, trip, fare);
    }
    if (logger.isDebugEnabled()) {
      logger.debug("{} - Posted fares [fares_count={}]", search.log(), faresCount);
    }
  }

  /**
   * Drops fares once the search is inactive; the controller rejects a fare by throwing, and the
   * rejection is counted as a fare error rather than a search error.
   */
  public void postFare(CuriositySearch search, CuriosityTrip trip, CuriosityFare fare) {
    if (search.isInactive()) {
      if (logger.isDebugEnabled()) {
        logger.debug("{} - Skip fare ~> search.isInactive()", search.log());
      }
      return;
    }
    try {
      controller.checkFareBeforePosting(search, trip, fare);
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.error("{} - Skip fare [fare={}]", search.log(), fare, e);
      }
      search.addFareError(e);
      return;
    }
    fare.setSearchId(search.getId());
    fare.setTripId(trip.getId());
    // Locking on the search keeps id assignment and insertion together across callback threads. If
    // the fares count reads 7, the id is "<fare provider code>:7".
    synchronized (search) {
      fare.setId(StringUtils.join(new String[] {fare.getProviderCode(), ":",
          search.getFaresCount().toString()}));
      search.addTripFare(trip, fare);
    }
    // Development only logs the accepted fare; otherwise the engine receives it.
    if (SystemEngine.isDevelopmentEnvironment()) {
      logger.info("{}", fare);
    } else {
      providerEngine.postFare(search, trip, fare);
    }
  }

  @Override
  public void contextInitialized(ServletContextEvent context) {
    try {
      Class<?> clazz =
          getClass().getClassLoader().loadClass(
              "wego.curiosity.providers.engines.ProvidersTomcatProviderEngine");
      providerEngine = (ProviderEngine) clazz.newInstance();
    } catch (Exception e) {
      logger.error("Failed to initialize provider", e);
    }
    if (providerEngine != null) {
      // Replaces the subclass's simple name in its full name, so a.b.FooProvider logs the engine
      // as a.b.ProvidersTomcatProviderEngine.
      String providerEngineLoggerName =
          StringUtils.replace(getClass().getName(), getClass().getSimpleName(), providerEngine
              .getClass().getSimpleName());
      providerEngine.setLogger(LoggerFactory.getLogger(providerEngineLoggerName));
      providerEngine.setProvider(this);
      providerEngine.start();
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent context) {
    stop();
  }

  /**
   * All shutdown steps depend on asyncHttpClient being non-null. An exception in one step skips
   * the remaining steps but is logged. shutdown lets tasks already submitted finish.
   */
  public void stop() {
    logger.info("Stopping [core_engine={}]", coreEngine.getName());
    try {
      if (asyncHttpClient != null) {
        logger.info("Stopping async http client");
        asyncHttpClient.close();
        logger.info("Stopped async http client [closed={}]", asyncHttpClient.isClosed());
        logger.info("Stopping perform async http client");
        performAsyncHttpClient.close();
        logger.info("Stopped perform async http client [closed={}]",
            performAsyncHttpClient.isClosed());
        logger.info("Stopping search executor services");
        searchExecutor.shutdown();
        logger.info("Stopped search executor services [shutdown={}]", searchExecutor.isShutdown());
        logger.info("Stopping providerEngine");
        providerEngine.stop();
        logger.info("Stopped providerEngine");
      }
    } catch (Exception e) {
      logger.error("Failed to stop async http client", e);
    }
    logger.info("Stopped [core_engine={}]", coreEngine.getName());
  }
}
