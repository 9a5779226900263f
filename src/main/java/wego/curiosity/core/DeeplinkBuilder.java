/*
 * Abstract base for provider deeplink builders, and also a servlet context listener. Construction
 * reads provider configuration into a CoreEngine, wires an optional Controller with routes from
 * that configuration, installs a default DeeplinkBuilderEngine and creates an async HTTP client.
 * Subclasses supply the fare and trip deeplinks. getDeeplink and getDualDeeplink try the fare path
 * first, then the trip path, and finally fall back to a bare URL built from the provider code.
 * contextInitialized may swap in a runtime-loaded engine, and stop, which also runs when the
 * context is destroyed, closes the HTTP client and stops whichever engine is installed.
 */
package wego.curiosity.core;

import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.typesafe.config.ConfigFactory;

import java.util.Set;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wego.core.CoreEngine;
import wego.core.SystemEngine;
import wego.curiosity.core.models.Deeplink;
import wego.curiosity.core.models.DeeplinkQuery;
import wego.curiosity.core.models.DeeplinkRequestBuilder;

public abstract class DeeplinkBuilder implements ServletContextListener {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Stays null when the constructor receives no controller; several methods check for this and
	 * fall back to the builder's own provider code.
	 */
	private Controller controller;
	protected CoreEngine coreEngine;
	/**
	 * Set from the controller in the constructor, otherwise left null; it is also used as the
	 * CoreEngine name.
	 */
	protected String providerCode;

	private AsyncHttpClient asyncHttpClient;

	private DeeplinkBuilderEngine deeplinkBuilderEngine;

	public Controller getController() {
		return controller;
	}

	public void setUpController(Controller controller) {

		try {

			if (controller != null) {

				// Nests the controller logger under this builder's class logger, e.g. builder
				// "p.FooBuilder" with controller BarController gives "p.FooBuilder.BarController".
				String controllerLoggerName = StringUtils.join(new String[] {
						logger.getName(), ".",
						controller.getClass().getSimpleName() });

				controller
						.setLogger(LoggerFactory.getLogger(controllerLoggerName));

				// Needs coreEngine, so it must run after setUpCoreEngine. The same path feeds both
				// the POS configs and the routes, and the controller is stored only after both
				// succeed.
				String path = coreEngine.getConfig().getString(
						"routes.json.path");
				controller.setUpPosConfigs(path).setUpRoutes(path);

				this.controller = controller;
			}

		} catch (Exception e) {
			// Any failure here aborts construction of the builder.
			throw new RuntimeException("Failed to set up controller routes", e);
		}

	}

	/**
	 * Order matters: providerCode must be set before setUpCoreEngine names the engine, and the
	 * config must exist before setUpController reads the routes path.
	 * getAsyncHttpClientConfigBuilder is called from here, so an override runs before subclass
	 * field initializers.
	 */
	public DeeplinkBuilder(Controller controller) {

		if (controller != null) {
			providerCode = controller.getProviderCode();
		}

		setUpCoreEngine();

		setUpController(controller);

		setUpDeeplinkBuilderEngine(new DeeplinkBuilderEngine());

		setUpAsyncHttpClient();

	}

	public Set<String> getPosProviderCodes() {
		return null;
	}

	public CoreEngine getCoreEngine() {
		return coreEngine;
	}

	public String getLogLevel() {
		return SystemEngine.isDevelopmentEnvironment() ? "DEBUG" : "INFO";
	}

	public String getProviderCode() {
		return providerCode;
	}

	private void setUpCoreEngine() {

		coreEngine = new CoreEngine().setConfig(ConfigFactory.parseResources(
				getClass(), "/provider.conf"));

		coreEngine.setName(providerCode);

		// When a provider block exists, its keys override top-level keys of the same name, and
		// everything else stays reachable through the fallback; e.g. provider.routes.json.path
		// wins over a top-level routes.json.path.
		if (coreEngine.getConfig().hasPath("provider")) {

			coreEngine.setConfig(coreEngine.getConfig()
					.getConfig("provider").withFallback(coreEngine.getConfig()));

			logger.info("Prepended provider config");

		}

	}

	public abstract Deeplink getDeeplinkForFare(DeeplinkQuery deeplinkQuery)
			throws Exception;

	/**
	 * These defaults delegate: airfares and mobile trip go to the trip path, and mobile fare goes
	 * to the fare path. Subclasses override them to differ.
	 */
	public Deeplink getDeeplinkForAirfares(DeeplinkQuery deeplinkQuery) throws Exception {
		return getDeeplinkForTrip(deeplinkQuery);
	}

	public Deeplink getDeeplinkMobileForTrip(DeeplinkQuery deeplinkQuery)
			throws Exception {
		return getDeeplinkForTrip(deeplinkQuery);
	}

	public Deeplink getDeeplinkMobileForFare(DeeplinkQuery deeplinkQuery)
			throws Exception {
		return getDeeplinkForFare(deeplinkQuery);
	}

	public abstract Deeplink getDeeplinkForTrip(DeeplinkQuery deeplinkQuery)
			throws Exception;

	/**
	 * Never throws: a trip failure is logged and replaced by the provider-code deeplink. In
	 * getDualDeeplink, the later trip step therefore runs only when this returns null.
	 */
	public Deeplink getDeeplinkForDualFares(DeeplinkQuery deeplinkQuery) {

		try {
			return getDeeplinkForTrip(deeplinkQuery);
		} catch (Exception e) {
			logger.error("Failed to get deeplink for trip [deeplink_query={}, error={}]", deeplinkQuery, e.getMessage(), e);
			return getDeeplinkFromProviderCode();
		}

	}

	public Deeplink getDeeplinkFromProviderCode() {
		return new Deeplink()
				.addRequest(new DeeplinkRequestBuilder().setUrl(
						StringUtils.join(new String[] {
								"http://",
								(controller != null) ? controller
										.getProviderCode()
										: getProviderCode() })).get());
	}

	/**
	 * deeplinkQuery must not be null. Without a search, both subclass paths are skipped and the
	 * provider-code fallback is used. Exceptions from the fare or trip path are logged and
	 * recorded on the query through addError rather than propagated.
	 */
	public final Deeplink getDeeplink(DeeplinkQuery deeplinkQuery)
			throws Exception {
		Deeplink deeplink = null;

		if (deeplinkQuery.getSearch() != null) {

			if (controller != null) {
				// Runs before either subclass path, so both see the search as the controller
				// prepared it.
				controller.prepareSearch(deeplinkQuery.getSearch());
			}

			if (deeplinkQuery.getFare() == null) {

				if (logger.isDebugEnabled()) {
					logger.debug("Skip get deeplink for fare ~> deeplinkQuery.getFare() == null");
				}

			} else {

				try {

					if (logger.isDebugEnabled()) {
						logger.debug("Getting deeplink for fare");
					}

					deeplink = getDeeplinkForFare(deeplinkQuery);

					if (logger.isDebugEnabled()) {
						logger.debug("Got deeplink for fare");
					}

				} catch (Exception e) {
					logger.error("Failed to get deeplink for fare", e);
					deeplinkQuery.addError(e);
				}

			}

			// Tried only when the fare path produced nothing or failed, and the query carries a
			// trip.
			if (deeplink == null && deeplinkQuery.getTrip() != null) {
				try {

					if (logger.isDebugEnabled()) {
						logger.debug("Getting deeplink for trip");
					}

					deeplink = getDeeplinkForTrip(deeplinkQuery);

					if (logger.isDebugEnabled()) {
						logger.debug("->Got deeplink for trip {}",
								deeplink.getRequests());
					}

				} catch (Exception e) {
					logger.error("Getting deeplink for trip", e);
					deeplinkQuery.addError(e);
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Skip get deeplink for trip ~> deeplink != null || deeplinkQuery.getTrip() == null");
				}
			}

		}

		if (deeplink == null) {

			if (logger.isDebugEnabled()) {
				logger.debug("Getting deeplink from provider code");
			}

			deeplink = getDeeplinkFromProviderCode();

			if (logger.isDebugEnabled()) {
				logger.debug("Got deeplink from provider code");
			}

		}

		// Keeps a provider code the subclass already set. Otherwise the search's POS provider code
		// wins over the builder's; e.g. a blank deeplink code with POS code "x" gives "x".
		if (deeplink != null && StringUtils.isBlank(deeplink.getProviderCode())) {
			String providerCode = getProviderCode();
			if (deeplinkQuery.getSearch() != null && StringUtils.isNotBlank(deeplinkQuery.getSearch().getPosProviderCode())) {
				providerCode = deeplinkQuery.getSearch().getPosProviderCode();
			}
			deeplink.setProviderCode(providerCode);
		}

		return deeplink;
	}

	/**
	 * Same fallback chain as getDeeplink, but keyed on outbound and inbound fares. Errors are only
	 * logged, not added to the query, and the provider code is always overwritten with the
	 * builder's.
	 */
	public final Deeplink getDualDeeplink(DeeplinkQuery deeplinkQuery)
			throws Exception {

		Deeplink deeplink = null;

		if (deeplinkQuery.getSearch() != null) {

			if (controller != null) {
				controller.prepareSearch(deeplinkQuery.getSearch());
			}

			// Both legs are required; one missing fare skips straight to the trip path.
			if (deeplinkQuery.getOutboundFare() == null
					|| deeplinkQuery.getInboundFare() == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Skip get deeplink for dual fare ~> deeplinkQuery.getOutboundFare() == null || deeplinkQuery.getInboundFare() == null");
				}
			} else {

				try {

					if (logger.isDebugEnabled()) {
						logger.debug("Getting deeplink for dual fares");
					}

					deeplink = getDeeplinkForDualFares(deeplinkQuery);

					if (logger.isDebugEnabled()) {
						logger.debug("Got deeplink for dual fares");
					}

				} catch (Exception e) {
					logger.error("Failed to get deeplink for dual fares", e);
				}

			}

			if (deeplink == null && deeplinkQuery.getTrip() != null) {
				try {

					if (logger.isDebugEnabled()) {
						logger.debug("Getting deeplink for trip");
					}

					deeplink = getDeeplinkForTrip(deeplinkQuery);

					if (logger.isDebugEnabled()) {
						logger.debug("Got deeplink for trip");
					}

				} catch (Exception e) {
					logger.error("Failed to get deeplink for trip", e);
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Skip get deeplink for trip ~> deeplink != null || deeplinkQuery.getTrip() == null");
				}
			}

		}

		if (deeplink == null) {

			if (logger.isDebugEnabled()) {
				logger.debug("Getting deeplink from provider code");
			}

			deeplink = getDeeplinkFromProviderCode();

			if (logger.isDebugEnabled()) {
				logger.debug("Got deeplink from provider code");
			}

		}

		if (deeplink != null) {
			deeplink.setProviderCode(getProviderCode());
		}

		return deeplink;

	}

	public void setUpAsyncHttpClient() {

		asyncHttpClient = new AsyncHttpClient(getAsyncHttpClientConfigBuilder()
				.build());

	}

	public AsyncHttpClient getAsyncHttpClient() {
		return asyncHttpClient;
	}

	/**
	 * Subclasses override this to tune the client; the default builder is left unconfigured.
	 */
	public AsyncHttpClientConfig.Builder getAsyncHttpClientConfigBuilder() {

		return new AsyncHttpClientConfig.Builder();

	}

	/**
	 * Replaces the constructor's default engine only if the named class loads and instantiates; on
	 * any failure the default stays installed.
	 */
	@Override
	public void contextInitialized(ServletContextEvent context) {

		DeeplinkBuilderEngine deeplinkBuilderEngine = null;
		try {
			logger.info("Setting up deeplink builder.");
			// The engine implementation is optional and looked up at runtime
			Class<?> clazz = getClass().getClassLoader()
					.loadClass(
							"wego.curiosity.providers.engines.ProvidersVertxDeeplinkBuilderEngine");
			deeplinkBuilderEngine = (DeeplinkBuilderEngine) clazz.newInstance();
			logger.info("Set up deeplink builder engine {}",
					deeplinkBuilderEngine.getClass());
		} catch (Exception e) {
			logger.error("Failed to set up deeplink builder engine", e);
		}

		if (deeplinkBuilderEngine != null) {

			// Derives the engine logger name from this builder's class name by swapping in the
			// engine's simple name, e.g. "p.FooBuilder" becomes
			// "p.ProvidersVertxDeeplinkBuilderEngine".
			String deeplinkBuilderEngineLoggerName = StringUtils.replace(
					getClass().getName(), getClass().getSimpleName(),
					deeplinkBuilderEngine.getClass().getSimpleName());

			deeplinkBuilderEngine.setLogger(LoggerFactory
					.getLogger(deeplinkBuilderEngineLoggerName));

			deeplinkBuilderEngine.setDeeplinkBuilder(this);

			// Started before it is installed, so the engine that stop later stops is already
			// running.
			deeplinkBuilderEngine.start();

			setUpDeeplinkBuilderEngine(deeplinkBuilderEngine);

		}

	}

	/**
	 * Also gives the engine a back-reference to this builder.
	 */
	public void setUpDeeplinkBuilderEngine(
			DeeplinkBuilderEngine deeplinkBuilderEngine) {
		this.deeplinkBuilderEngine = deeplinkBuilderEngine;
		this.deeplinkBuilderEngine.setDeeplinkBuilder(this);
	}

	public DeeplinkBuilderEngine getDeeplinkBuilderEngine() {
		return deeplinkBuilderEngine;
	}

	@Override
	public void contextDestroyed(ServletContextEvent context) {
		this.stop();
	}

	/**
	 * Errors from closing the client are caught and logged, so the engine stop still runs. The
	 * constructor always installs an engine.
	 */
	public void stop() {

		logger.info("Stopping {}", coreEngine.getName());

		try {

			if (asyncHttpClient != null) {

				logger.info("Stopping async http client");

				asyncHttpClient.close();

				logger.info("Stopped async http client");
			}

		} catch (Exception e) {
			logger.error("Failed to stop async http client", e);
		}

		logger.info("Stopping deeplink builder engine");

		deeplinkBuilderEngine.stop();

		logger.info("Stopped deeplink builder engine");

		logger.info("Stopped {}", coreEngine.getName());

	}

	/**
	 * True when the site country equals countryCode, or when the site code is the literal "XX" and
	 * the user country equals it. For example, site "XX", user "SG" and code "SG" gives true; site
	 * "XX", user "MY" and code "SG" gives false.
	 */
	protected boolean isCountrySiteCodeOrUserCountryCode(
			DeeplinkQuery deeplinkQuery, String countryCode) {

		boolean returnValue = false;

		if (StringUtils.equals(deeplinkQuery.getCountrySiteCode(), countryCode)) {
			returnValue = true;
		}

		if (StringUtils.equals(deeplinkQuery.getCountrySiteCode(), "XX")
				&& StringUtils.equals(deeplinkQuery.getUserCountryCode(),
						countryCode)) {
			returnValue = true;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Return {} for isCountrySiteCodeOrUserCountryCode({})",
					returnValue, countryCode);
		}

		return returnValue;

	}

}
