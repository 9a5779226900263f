/*
 * Holds a flight provider's route and per-POS configuration files, rewrites and filters an
 * incoming search's trips before it runs, and validates and normalizes each returned fare before
 * it is posted. setUpRoutes and setUpPosConfigs must run first; they fill two concurrent maps
 * keyed by a POS provider code taken from each file name. checkSearchBeforePerforming then stamps
 * the POS code and config onto the search, expands its trips (one-way split, alias codes, optional
 * city-to-airport split) and keeps only trips that pass the hooks and the route allow/deny lists.
 * checkFareBeforePosting checks the fare's endpoints and segments against the trip, then fills in
 * marketing airline, prices and provider code. Subclasses change behaviour through overridable
 * hooks whose defaults accept everything.
 */
package wego.curiosity.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wego.core.datasources.CurrencyDatasource;
import wego.core.helpers.CollectionHelper;
import wego.curiosity.core.exceptions.FareException;
import wego.curiosity.core.exceptions.SegmentException;
import wego.curiosity.core.models.CuriosityFare;
import wego.curiosity.core.models.CuriositySearch;
import wego.curiosity.core.models.CuriositySegment;
import wego.curiosity.core.models.CuriosityTrip;
import wego.curiosity.core.models.Routes;
import wego.curiosity.core.views.RoutesAsJson;
import wego.mothership.core.datasources.AirlineDatasource;
import wego.mothership.core.datasources.LocationDatasource;
import wego.mothership.core.enums.Cabin;

/**
 * Abstract base: each subclass fixes a provider code and may override the protected hooks
 * (checkSearch, checkTrip, isOnlyAirportSupported, cache keys and periods) to narrow what it
 * accepts.
 */
public abstract class Controller {
    /**
     * Not final, so setLogger can swap it; subclasses log through this same field.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());
    private final String providerCode;

    /**
     * Returns this so it can be chained with the setUp methods.
     */
    public Controller setLogger(Logger logger) {
        this.logger = logger;
        return this;
    }

    public String getProviderCode() {
        return providerCode;
    }

    /**
     * The provider code is used both as the file-name prefix when loading files and as the
     * fallback key into the routes map.
     */
    public Controller(String providerCode) {
        this.providerCode = providerCode;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Default ignores the search and uses the provider code; an override that picks a per-search
     * code changes which routes and config prepareSearch and checkRoutes use.
     */
    public String getPosProviderCode(CuriositySearch search) {
        return providerCode;
    }

    /**
     * Returns a new list of the loaded config keys, so it is empty until setUpPosConfigs has run.
     */
    public List<String> getPosProviderCodes() {
        return Lists.newArrayList(posConfigs.keySet());
    }

    /**
     * Keyed by the file name with the "providerCode-" prefix and ".routes" suffix removed;
     * concurrent so lookups can run while files are being loaded.
     */
    private final Map<String, Routes> routes = Maps.newConcurrentMap();

    public Map<String, Routes> getRoutes() {
        return routes;
    }

    /**
     * Keyed the same way as the routes map, but from ".conf" files.
     */
    private final Map<String, Config> posConfigs = Maps.newConcurrentMap();

    public Map<String, Config> getPosConfigs() {
        return posConfigs;
    }

    /**
     * Falls back to the entry stored under the provider code itself; for provider "abc" that entry
     * comes from a file named "abc.routes", since removing the missing "abc-" prefix leaves "abc".
     * Returns null when neither key is loaded, which checkRoutes treats as a rejection.
     */
    public Routes getRoutesForPosProviderCode(String posProviderCode) {
        if (posProviderCode == null) {
            return null;
        }
        return routes.containsKey(posProviderCode) ? routes.get(posProviderCode) : routes.get(providerCode);
    }

    // Routes are read with their own mapper that carries the RoutesAsJson mix-in
    private static final ObjectMapper ROUTES_MAPPER;
    /**
     * File suffixes used both to filter the directory listing and to strip the key out of each
     * file name.
     */
    private static final String DOT_ROUTES = ".routes";
    private static final String DOT_CONF = ".conf";

    static {
        // An anonymous subclass with an instance initializer registers the mix-in at construction,
        // so Routes is mapped using RoutesAsJson's annotations without changing Routes itself.
        ROUTES_MAPPER = new ObjectMapper() {
            {
                addMixInAnnotations(Routes.class, RoutesAsJson.class);
            }
        };
    }

    public Controller setUpRoutes(String routesPath) throws Exception {
        // Resolves the classpath resource to a file-system path; a missing resource makes
        // getResource return null and this line throws, and a path that is not a directory makes
        // listFiles return null below.
        routesPath = getClass().getClassLoader().getResource(routesPath).getPath();

        final List<String> fileNames = Lists.newArrayList();
        // The filter also records accepted names so the next log line can list them; the list is
        // final because the anonymous class captures it.
        File[] files = new File(routesPath).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String fileName) {
                if (StringUtils.startsWith(fileName, providerCode) && StringUtils.endsWith(fileName, DOT_ROUTES)) {
                    fileNames.add(fileName);
                    return true;
                }

                return false;
            }
        });

        logger.info("Setting up routes in [routes_path={},file_names={}]", routesPath, fileNames);

        // A null listing loads nothing and throws nothing, so a wrong directory leaves the map
        // empty and every later route check fails.
        if (files != null) {
            for (File file : files) {
                logger.info("Setting up routes [file_name={}]", file.getName());

                // Example: provider "abc" and file "abc-sg.routes" give key "sg"; the prefix is
                // removed before the suffix.
                String posProviderCode = StringUtils.removeEnd(StringUtils.removeStart(file.getName(), providerCode
                        + "-"), DOT_ROUTES);

                // put replaces an existing entry, so calling this again reloads the files; a parse
                // failure throws out of the loop and leaves the files read so far in the map.
                routes.put(posProviderCode, ROUTES_MAPPER.readValue(file, Routes.class));

                logger.info("Set up routes");
            }
        }

        logger.info("Set up routes", routesPath);

        return this;
    }

    public Controller setUpPosConfigs(String configsPath) throws Exception {
        configsPath = getClass().getClassLoader().getResource(configsPath).getPath();

        final List<String> fileNames = Lists.newArrayList();
        // Same prefix and suffix filter as for routes, so a POS's config and routes end up under
        // the same key.
        File[] files = new File(configsPath).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                return StringUtils.startsWith(filename, providerCode) && StringUtils.endsWith(filename, DOT_CONF);
            }
        });

        logger.info("Setting up configs in [configs_path={},file_names={}]", configsPath, fileNames);

        if (files != null) {
            for (File file : files) {
                // Same key derivation as in setUpRoutes: "abc-sg.conf" becomes "sg".
                String posProviderCode = StringUtils.removeEnd(StringUtils.removeStart(file.getName(), providerCode
                        + "-"), DOT_CONF);

                logger.info("Setting up pos config [file_name={}]", file.getName());

                posConfigs.put(posProviderCode, ConfigFactory.parseFile(file));

                logger.info("Set up pos config");
            }
        }

        logger.info("Set up pos configs");

        return this;
    }

    /**
     * Order matters: prepareSearch sets the POS code and config the later hooks rely on; the
     * one-way split runs before alias expansion so aliases apply to each split leg; the
     * airport-only split runs last so it also splits the alias trips. The search's trips are
     * rewritten even when this returns false.
     */
    public boolean checkSearchBeforePerforming(CuriositySearch search) {
        prepareSearch(search);

        prepareOnewayOnlyTrips(search);
        prepareAliasCodesTrips(search);

        if (isOnlyAirportSupported()) {
            prepareAirportOnlyTrips(search);
        }

        if (!checkSearch(search)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Return false for checkProviderSearch ~> !checkSearch(search)");
            }

            return false;
        }

        // Trips are filtered one at a time; checkTrip runs before checkRoutes, so a trip rejected
        // by the hook never reaches the route lists.
        List<CuriosityTrip> supportedTrips = Lists.newArrayList();
        for (CuriosityTrip trip : search.getTrips()) {
            if (!checkTrip(search, trip)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Skip {} ~> !checkTrip(search, trip)", trip);
                }

                continue;
            }

            if (!checkRoutes(search, trip)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Skip {} ~> !checkRoutes(search, trip)", trip);
                }

                continue;
            }

            supportedTrips.add(trip);
        }

        // With no surviving trips the search is refused, and its trip list stays as the expanded
        // list built above.
        if (supportedTrips.size() == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Return false for checkProviderSearch ~> supportedTrips.size() == 0");
            }

            return false;
        }

        search.setTrips(supportedTrips);

        // Runs only when at least one trip survived, after the filtered list is in place.
        afterCheckSearch(search);

        return true;
    }

    /**
     * When no config exists for the POS code the search keeps whatever config it already had.
     */
    protected void prepareSearch(CuriositySearch search) {
        String posProviderCode = getPosProviderCode(search);

        search.setPosProviderCode(posProviderCode);

        if (posConfigs.containsKey(posProviderCode)) {
            search.setPosConfig(posConfigs.get(posProviderCode));
        }
    }

    /**
     * Default hook; returning true makes checkSearchBeforePerforming split city codes into airport
     * codes.
     */
    protected boolean isOnlyAirportSupported() {
        return false;
    }

    public boolean isNotSupportCitySearch() {
        return isOnlyAirportSupported();
    }

    /**
     * Static, so the location data and both lookup tables are fetched once when the class loads
     * and shared by every controller.
     */
    private static final LocationDatasource LOCATION_DATASOURCE = LocationDatasource.get();
    private static final Map<String, Set<String>> CITY_CODES = LOCATION_DATASOURCE.getCityCodes();

    /**
     * Replaces each trip with the cross product of its departure and arrival airports: a city with
     * 2 airports to a city with 3 gives 6 trips. A code that is not flagged as a city, or not in
     * the city table, is kept as is.
     */
    protected void prepareAirportOnlyTrips(CuriositySearch search) {
        if (logger.isDebugEnabled()) {
            logger.debug("Preparing only airport code trips");
        }

        List<CuriosityTrip> newTrips = Lists.newArrayList();

        for (CuriosityTrip trip : search.getTrips()) {
            List<String> departureCodes = Lists.newArrayList();
            if (trip.isDepartureCity() && CITY_CODES.containsKey(trip.getDepartureCode())) {
                departureCodes.addAll(CITY_CODES.get(trip.getDepartureCode()));
            } else {
                departureCodes.add(trip.getDepartureCode());
            }

            List<String> arrivalCodes = Lists.newArrayList();
            if (trip.isArrivalCity() && CITY_CODES.containsKey(trip.getArrivalCode())) {
                arrivalCodes.addAll(CITY_CODES.get(trip.getArrivalCode()));
            } else {
                arrivalCodes.add(trip.getArrivalCode());
            }

            for (String departureCode : departureCodes) {
                for (String arrivalCode : arrivalCodes) {
                    CuriosityTrip onlyAirportTrip = CuriosityTrip.newAirportOnlyTrip(trip, departureCode, arrivalCode);

                    newTrips.add(onlyAirportTrip);
                }
            }
        }

        search.setTrips(newTrips);

        if (logger.isDebugEnabled()) {
            logger.debug("Prepared only airport code trips");
        }
    }

    /**
     * Maps a location code to its alias codes; a code with no aliases returns null from get.
     */
    private static final Map<String, Set<String>> ALIAS_CODES = LOCATION_DATASOURCE.getAliasCodes();

    /**
     * Keeps every original trip and adds one trip per departure alias and one per arrival alias,
     * never changing both ends at once: 2 departure aliases and 1 arrival alias give 1 + 2 + 1 = 4
     * trips. It loops over the original list while adding to a copy, so new trips are not expanded
     * again.
     */
    private void prepareAliasCodesTrips(CuriositySearch search) {
        if (logger.isDebugEnabled()) {
            logger.debug("Preparing alias codes trips");
        }

        List<CuriosityTrip> newTrips = Lists.newArrayList(search.getTrips());

        for (CuriosityTrip trip : search.getTrips()) {
            String departureCode = trip.getDepartureCode();
            String arrivalCode = trip.getArrivalCode();

            Set<String> aliasDepartureCodes = ALIAS_CODES.get(trip.getDepartureCode());
            if (CollectionHelper.isPresent(aliasDepartureCodes)) {
                for (String aliasDepartureCode : aliasDepartureCodes) {
                    CuriosityTrip newTrip = CuriosityTrip.newFromTrip(trip, aliasDepartureCode, arrivalCode);
                    newTrips.add(newTrip);
                }
            }

            Set<String> aliasArrivalCodes = ALIAS_CODES.get(trip.getArrivalCode());
            if (CollectionHelper.isPresent(aliasArrivalCodes)) {
                for (String aliasArrivalCode : aliasArrivalCodes) {
                    CuriosityTrip newTrip = CuriosityTrip.newFromTrip(trip, departureCode, aliasArrivalCode);
                    newTrips.add(newTrip);
                }
            }
        }

        search.setTrips(newTrips);

        if (logger.isDebugEnabled()) {
            logger.debug("Prepared alias codes trips");
        }
    }

    /**
     * A trip marked one-way-only is replaced by its outbound leg, plus its inbound leg when it is
     * a round trip; other trips pass through unchanged and keep their order.
     */
    protected void prepareOnewayOnlyTrips(CuriositySearch search) {
        if (logger.isDebugEnabled()) {
            logger.debug("Preparing oneway only trips");
        }

        List<CuriosityTrip> trips = Lists.newArrayList();

        for (CuriosityTrip trip : search.getTrips()) {
            if (CuriosityTrip.isOnewayOnly(trip)) {
                trips.add(CuriosityTrip.newOutboundTrip(trip));

                if (trip.isRoundtrip()) {
                    trips.add(CuriosityTrip.newInboundTrip(trip));
                }
            } else {
                trips.add(trip);
            }
        }

        search.setTrips(trips);

        if (logger.isDebugEnabled()) {
            logger.debug("Prepared oneway only trips");
        }
    }

    /**
     * Only logs; the trip list is left unchanged.
     */
    protected void prepareViaAirportTrips(CuriositySearch search) {
        if (logger.isDebugEnabled()) {
            logger.debug("Preparing via airport trips");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Prepared via airport trips");
        }
    }

    /**
     * Hook run after the trip list has been filtered, only on success.
     */
    protected void afterCheckSearch(CuriositySearch search) {
    }

    /**
     * Default hooks for caching: no per-search fare caching and a two-hour period for both search
     * and trip entries.
     */
    protected boolean isCacheFaresPerSearch(CuriositySearch search) {
        return false;
    }

    protected String getSearchCacheKey(CuriositySearch search) {
        return search.createKey();
    }

    /**
     * Joins trip key, adult count, child count and cabin with ":", dropping null parts; for
     * example "TRIPKEY:2:1:ECONOMY". A null cabin throws here because toString is called on it.
     */
    protected String getTripCacheKey(CuriositySearch search, CuriosityTrip trip) {
        return Joiner.on(":").skipNulls().join(trip.createKey(), search.getAdultsCount(), search.getChildrenCount(),
                search.getCabin().toString());
    }

    protected Period getSearchCachePeriod(CuriositySearch search) {
        return Period.hours(2);
    }

    protected Period getTripCachePeriod(CuriositySearch search, CuriosityTrip trip) {
        return Period.hours(2);
    }

    /**
     * Default hooks that accept every search and every trip.
     */
    protected boolean checkSearch(CuriositySearch search) {
        return true;
    }

    protected boolean checkTrip(CuriositySearch search, CuriosityTrip trip) {
        return true;
    }

    /**
     * Final, so subclasses cannot bypass the route lists; looks routes up by the search's POS code
     * with the provider-code fallback.
     */
    protected final boolean checkRoutes(CuriositySearch search, CuriosityTrip trip) {
        Routes routes = getRoutesForPosProviderCode(getPosProviderCode(search));
        return checkRoutes(search, trip, routes);
    }

    /**
     * Deny lists are checked before allow lists, airport patterns before country patterns, and the
     * first match decides. Each trip yields patterns from exact to wildcard, e.g. SGN-SIN, SGN-*,
     * *-SIN, *-*. Example: if the airport deny list holds "*-SIN", a VN to SG trip is refused even
     * when the country allow list holds "VN-SG".
     */
    protected final boolean checkRoutes(CuriositySearch search, CuriosityTrip trip, Routes routes) {
        if (routes != null) {
            // Routes have the following format: DE-US, DE-*, *-US, *-*
            String[] countryRoutes = { StringUtils.join(new String[] { trip.getDepartureCountryCode(), "-",
                    trip.getArrivalCountryCode() }), StringUtils.join(new String[] { trip.getDepartureCountryCode(),
                    "-*" }), StringUtils.join(new String[] { "*-", trip.getArrivalCountryCode() }), "*-*" };

            // Routes have the following format: SGN-SIN, SGN-*, *-SIN, *-*
            String[] airportRoutes = { StringUtils.join(new String[] { trip.getDepartureCode(), "-",
                    trip.getArrivalCode() }), StringUtils.join(new String[] { trip.getDepartureCode(), "-*" }),
                    StringUtils.join(new String[] { "*-", trip.getArrivalCode() }), "*-*" };

            if (routes.getNoAirportRoutes() != null) {
                for (String airportRoute : airportRoutes) {
                    if (routes.getNoAirportRoutes().contains(airportRoute)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Return false for checkRoutes ~> routes.getNoAirpotRoutes().contains({})",
                                    airportRoute);
                        }

                        return false;
                    }
                }
            }

            if (routes.getNoCountryRoutes() != null) {
                for (String countryRoute : countryRoutes) {
                    if (routes.getNoCountryRoutes().contains(countryRoute)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Return false for checkRoutes ~> routes.getNoCountryRoutes().contains({})",
                                    countryRoute);
                        }

                        return false;
                    }
                }
            }

            if (routes.getAirportRoutes() != null) {
                for (String airportRoute : airportRoutes) {
                    if (routes.getAirportRoutes().contains(airportRoute)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Return true for checkRoutes ~> routes.getAirportRoutes().contains({})",
                                    airportRoute);
                        }

                        return true;
                    }
                }
            }

            if (routes.getCountryRoutes() != null) {
                for (String countryRoute : countryRoutes) {
                    if (routes.getCountryRoutes().contains(countryRoute)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Return true for checkRoutes ~> routes.getCountryRoutes().contains({})",
                                    countryRoute);
                        }

                        return true;
                    }
                }
            }

            // No pattern matched any list, so the trip is refused; allowing everything needs "*-*"
            // in an allow list.
            return false;
        } else {
            // Missing routes are logged as an error and the trip is refused.
            logger.error("Return false for checkRoutes ~> routes == null");
        }

        return false;
    }

    /**
     * True only if every trip is domestic to the given country; a search with no trips returns
     * true.
     */
    public boolean isSearchDomestic(CuriositySearch search, String countryCode) {
        boolean returnValue = true;

        for (CuriosityTrip trip : search.getTrips()) {
            if (!isTripDomestic(trip, countryCode)) {
                returnValue = false;
                break;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Return {} for isSearchDomestic", returnValue);
        }

        return returnValue;
    }

    /**
     * Needs both ends in the same country and that country equal to the argument;
     * StringUtils.equals treats two nulls as equal, so null codes and a null argument also return
     * true.
     */
    public boolean isTripDomestic(CuriosityTrip trip, String countryCode) {
        boolean returnValue = StringUtils.equals(trip.getDepartureCountryCode(), trip.getArrivalCountryCode())
                && StringUtils.equals(trip.getDepartureCountryCode(), countryCode);

        if (logger.isDebugEnabled()) {
            logger.debug("Return {} for isTripDomestic", returnValue);
        }

        return returnValue;
    }

    /**
     * Same as isTripDomestic but the shared country may be any member of the set.
     */
    public boolean isTripDomestics(CuriosityTrip trip, Set<String> countryCodes) {
        boolean returnValue = StringUtils.equals(trip.getDepartureCountryCode(), trip.getArrivalCountryCode())
                && countryCodes.contains(trip.getDepartureCountryCode());

        if (logger.isDebugEnabled()) {
            logger.debug("Return {} for isTripDomestics", returnValue);
        }

        return returnValue;
    }

    /**
     * True if countrySiteCode = countryCode, or countrySiteCode = XX and userCountryCode = countryCode
     * 
     * Whenever you check for Country specific feature use this instead of userCountry
     * 
     * You should do everything for ONLY 1 country in this code block
     */
    public boolean isCountrySiteCodeOrUserCountryCode(CuriositySearch search, String countryCode) {
        // The literal "XX" site code is the only case where the user's country is consulted.
        boolean returnValue = false;

        if (StringUtils.equals(search.getCountrySiteCode(), countryCode)) {
            returnValue = true;
        }

        if (StringUtils.equals(search.getCountrySiteCode(), "XX")
                && StringUtils.equals(search.getUserCountryCode(), countryCode)) {
            returnValue = true;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Return {} for isCountrySiteCodeOrUserCountryCode({})", returnValue, countryCode);
        }

        return returnValue;
    }

    /**
     * True any of the countries in input list are true for the above method
     */
    public boolean isCountrySiteCodeOrUserCountryCode(CuriositySearch search, String... countryCodes) {
        // An empty argument list returns false.
        for (String countryCode : countryCodes) {
            if (isCountrySiteCodeOrUserCountryCode(search, countryCode)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True if countrySiteCode equals to countryCode (not check userCountryCode)
     * 
     * You CAN NOT do anything country specific code in this block
     */
    public boolean isCountrySiteCode(CuriositySearch search, String countrySiteCode) {
        boolean returnValue = StringUtils.equals(search.getCountrySiteCode(), countrySiteCode);

        if (logger.isDebugEnabled()) {
            logger.debug("Return {} for isCountrySiteCode", returnValue);
        }

        return returnValue;
    }

    /**
     * True any of the countries in input list are true for the above method
     */
    public boolean isCountrySiteCode(CuriositySearch search, String... countrySiteCodes) {
        // First match wins; no codes given returns false.
        for (String countrySiteCode : countrySiteCodes) {
            if (isCountrySiteCode(search, countrySiteCode)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True if userCountryCode is equals to countryCode (not check posProviderCode)
     */
    public boolean isUserCountryCode(CuriositySearch search, String userCountryCode) {
        boolean returnValue = StringUtils.equals(search.getUserCountryCode(), userCountryCode);

        if (logger.isDebugEnabled()) {
            logger.debug("Return {} for isUserCountryCode", returnValue);
        }

        return returnValue;
    }

    /**
     * True any of the countries in input list are true for the above method
     */
    public boolean isUserCountryCode(CuriositySearch search, String... userCountryCodes) {
        // First match wins; no codes given returns false.
        for (String userCountryCode : userCountryCodes) {
            if (isUserCountryCode(search, userCountryCode)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares with the search's cabin as the receiver, so a null search cabin throws; an empty
     * cabin list returns false.
     */
    public boolean isSearchCabin(CuriositySearch search, Cabin... cabins) {
        boolean returnValue = false;

        for (Cabin cabin : cabins) {
            if (search.getCabin().equals(cabin)) {
                returnValue = true;
                break;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Return {} for isSearchCabin", returnValue);
        }

        return returnValue;
    }

    /**
     * A code matches a side only when that side is an airport, not a city; a match on either side
     * is enough.
     */
    public boolean isTripAirport(CuriosityTrip trip, String airportCode) {
        boolean isTripAirportCode = false;

        if (StringUtils.equals(airportCode, trip.getDepartureCode()) && trip.isDepartureAirport()) {
            isTripAirportCode = true;
        }

        if (StringUtils.equals(airportCode, trip.getArrivalCode()) && trip.isArrivalAirport()) {
            isTripAirportCode = true;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Return {} for isTripAirport", isTripAirportCode);
        }

        return isTripAirportCode;
    }

    private static final CurrencyDatasource CURRENCY_DATASOURCE = CurrencyDatasource.get();

    /**
     * Final check run on every fare: endpoint codes, then segments, then derived fields. It throws
     * on the first failure, and fields it has already changed (flight numbers, operating airline,
     * marketing airline, price) stay changed.
     */
    public final void checkFareBeforePosting(CuriositySearch search, CuriosityTrip trip, CuriosityFare fare)
            throws Exception {
        List<CuriositySegment> outboundSegments = fare.getOutboundSegments();
        if (CollectionHelper.isPresent(outboundSegments)) {
            // Codes are compared through the location datasource's two-argument equals rather than
            // plain string equality.
            if (!LOCATION_DATASOURCE.equals(fare.getOutboundDepartureCode(), trip.getDepartureCode())) {
                throw new FareException.FareDepartureArrivalCodesException(
                        "Fare outbound departure code != trip departure code [fare_outbound_departure_code="
                                + fare.getOutboundDepartureCode() + ",departure_code=" + trip.getDepartureCode() + "]");
            }

            if (!LOCATION_DATASOURCE.equals(fare.getOutboundArrivalCode(), trip.getArrivalCode())) {
                throw new FareException.FareDepartureArrivalCodesException(
                        "Fare outbound arrival code != trip arrival code [fare_outbound_arrival_code="
                                + fare.getOutboundArrivalCode() + ",arrival_code=" + trip.getArrivalCode() + "]");
            }
        }

        List<CuriositySegment> inboundSegments = fare.getInboundSegments();
        if (CollectionHelper.isPresent(inboundSegments)) {
            // Inbound runs in the reverse direction, so its departure is checked against the
            // trip's arrival and its arrival against the trip's departure.
            if (!LOCATION_DATASOURCE.equals(fare.getInboundDepartureCode(), trip.getArrivalCode())) {
                throw new FareException.FareDepartureArrivalCodesException(
                        "Fare inbound departure code != trip arrival code [fare_inbound_departure_code="
                                + fare.getInboundDepartureCode() + ",arrival_code=" + trip.getArrivalCode() + "]");
            }

            if (!LOCATION_DATASOURCE.equals(fare.getInboundArrivalCode(), trip.getDepartureCode())) {
                throw new FareException.FareDepartureArrivalCodesException(
                        "Fare outbound arrival code != trip arrival code [fare_inbound_arrival_code="
                                + fare.getInboundArrivalCode() + ",departure_code=" + trip.getDepartureCode() + "]");
            }
        }

        // Called even when the outbound list is empty, and areSegmentsCorrect throws on an empty
        // list, so a fare with no outbound segments is refused here.
        areFareSegmentsCorrect(trip, fare);

        // Picks the outbound segment with the longest duration; the strict comparison keeps the
        // earliest one on a tie. Its airline code is then replaced through the marketing-airline
        // table when an entry exists.
        if (fare.getOutboundSegmentsCount() > 0) {
            CuriositySegment segment = fare.getOutboundSegments().get(0);

            for (CuriositySegment s : fare.getOutboundSegments()) {
                if (segment.getDuration().getMillis() < s.getDuration().getMillis()) {
                    segment = s;
                }
            }

            String marketingAirlineCode = segment.getAirlineCode();
            if (AIRLINE_DATASOURCE.getMarketingAirlineCodes().containsKey(marketingAirlineCode)) {
                marketingAirlineCode = AIRLINE_DATASOURCE.getMarketingAirlineCodes().get(marketingAirlineCode);
            }

            fare.setMarketingAirlineCode(marketingAirlineCode);
        }

        // A zero price is filled with the average per passenger: 2 adults at 100 and 1 child at 70
        // give (200 + 70) / 3 = 90.
        if (fare.getPrice() == 0) {
            fare.setPrice(
                    ((fare.getPricePerAdult() * search.getAdultsCount()) + (fare.getPricePerChild() * search
                            .getChildrenCount())) / search.getPassengersCount()); // We divide price per passenger
        }

        // The currency must be present in the exchange-rate table before conversion, so
        // convertToUsd below only sees known codes.
        if (StringUtils.isBlank(fare.getCurrencyCode())) {
            throw new FareException.FareCurrencyCodeException("Fare currency code is blank");
        } else if (!CURRENCY_DATASOURCE.getExchangeRates().containsKey(fare.getCurrencyCode())) {
            throw new FareException.FareCurrencyCodeException(
                    "Fare currency code is not in currency datasource [currency_code=" + fare.getCurrencyCode() + "]");
        }

        fare.setPriceUsd(CURRENCY_DATASOURCE.convertToUsd(fare.getPrice(), fare.getCurrencyCode()));

        // Any fare converting to under one US dollar is refused.
        if (fare.getPriceUsd() < 1) {
            throw new FareException.FarePriceException("Fare price usd is smaller than $1 [price_usd="
                    + fare.getPriceUsd() + "]");
        }

        // Defaults to the POS provider code that prepareSearch stored on the search.
        if (fare.getProviderCode() == null) {
            fare.setProviderCode(search.getPosProviderCode());
        }
    }

    /**
     * Inbound segments are checked only for round trips, each against the trip date in its zone
     * and the fare's own endpoint codes.
     */
    public void areFareSegmentsCorrect(CuriosityTrip trip, CuriosityFare fare) throws Exception {
        DateTime outboundDate = trip.getOutboundDateWithZone();
        DateTime inboundDate = trip.getInboundDateWithZone();

        areSegmentsCorrect(fare.getOutboundSegments(), outboundDate, fare.getOutboundDepartureCode(),
                fare.getOutboundArrivalCode());

        if (trip.isRoundtrip()) {
            areSegmentsCorrect(fare.getInboundSegments(), inboundDate, fare.getInboundDepartureCode(),
                    fare.getInboundArrivalCode());
        }
    }

    private static AirlineDatasource AIRLINE_DATASOURCE = AirlineDatasource.get();

    /**
     * Validates one segment and normalizes it in place: flight number, operating airline code and
     * name.
     */
    private void isSegmentCorrect(CuriositySegment segment) throws Exception {
        if (StringUtils.isBlank(segment.getAirlineCode())) {
            throw new SegmentException.SegmentAirlineCodeException("Segment airline code is blank [segment="
                    + segment + "]");
        } else if (!AIRLINE_DATASOURCE.getAirlineCodes().containsKey(segment.getAirlineCode())) {
            throw new SegmentException.SegmentAirlineCodeException(
                    "Segment airline code is not in airline datasource [segment=" + segment + "]");
        }

        if (StringUtils.isBlank(segment.getFlightNumber())) {
            throw new SegmentException.SegmentFlightNumberException("Segment flight number is blank [segment="
                    + segment + "]");
        }

        // Strips whitespace, then removes leading zeros while the lookahead keeps the last
        // character: "0042" becomes "42" and "000" becomes "0".
        segment.setFlightNumber(StringUtils.strip(segment.getFlightNumber()).replaceFirst("^0+(?!$)", ""));

        // An operating carrier equal to the marketing one, by code or by the marketing airline's
        // name, is dropped together with its flight number.
        if (StringUtils.equalsIgnoreCase(segment.getAirlineCode(), segment.getOperatingAirlineCode())
                || StringUtils.equalsIgnoreCase(AIRLINE_DATASOURCE.getAirlineName(segment.getAirlineCode()),
                        segment.getOperatingAirlineCode())) {
            segment.setOperatingAirlineCode(null);
            segment.setOperatingFlightNumber(null);
        }

        // An operating code the datasource cannot name is treated as a name: "Some Air" becomes
        // the operating name and the code is cleared.
        if (segment.getOperatingAirlineCode() != null) {
            segment.setOperatingAirlineName(AIRLINE_DATASOURCE.getAirlineName(segment.getOperatingAirlineCode()));

            if (segment.getOperatingAirlineName() == null) {
                segment.setOperatingAirlineName(segment.getOperatingAirlineCode());
                segment.setOperatingAirlineCode(null);
            }
        }

        // Arrival must be strictly after departure; equal times are refused.
        if (segment.getDepartureTime() == null || segment.getArrivalTime() == null) {
            throw new SegmentException.SegmentDepartureArrivalTimesException(
                    "Segment departure time or arrival time is null [segment=" + segment + "]");
        } else if (!segment.getArrivalTime().isAfter(segment.getDepartureTime())) {
            throw new SegmentException.SegmentDepartureArrivalTimesException(
                    "Segment arrival time is not after arrival time [segment=" + segment + "]");
        }

        // Both segment endpoints must be known location codes.
        if (!LOCATION_DATASOURCE.getLocationCodes().containsKey(segment.getDepartureCode())
                || !LOCATION_DATASOURCE.getLocationCodes().containsKey(segment.getArrivalCode())) {
            throw new SegmentException.SegmentDepartureArrivalCodesException(
                    "Segment departure code or arrival code is not in location datasource [segment=" + segment + "]");
        }
    }

    /**
     * Each segment is validated first, which also normalizes it, before the list's endpoints, date
     * and connections are checked.
     */
    private void areSegmentsCorrect(List<CuriositySegment> segments, DateTime tripDate, String departureCode,
            String arrivalCode) throws Exception {
        if (CollectionHelper.isEmpty(segments)) {
            throw new SegmentException("Fare segments is empty");
        }

        for (CuriositySegment segment : segments) {
            isSegmentCorrect(segment);
        }

        CuriositySegment firstSegment = segments.get(0);

        if (!LOCATION_DATASOURCE.equals(firstSegment.getDepartureCode(), departureCode)) {
            throw new SegmentException.SegmentDepartureArrivalCodesException(
                    "Fare departure code is not compatible with first segment departure code [departure_code="
                            + departureCode + ",first_segment_departure_code=" + firstSegment.getDepartureCode() + "]");
        }

        // The first departure must fall between the trip date and one day later, both ends
        // included: with a trip date of midnight on day D, midnight on D+1 passes and 00:01 on D+1
        // fails.
        if (tripDate.isAfter(firstSegment.getDepartureTime())
                || tripDate.plusDays(1).isBefore(firstSegment.getDepartureTime())) {
            throw new SegmentException.SegmentDepartureArrivalTimesException(
                    "Trip date must match with first segment departure time [trip_date=" + tripDate
                            + ",first_segment_departure_time=" + firstSegment.getDepartureTime() + "]");
        }

        CuriositySegment lastSegment = segments.get(segments.size() - 1);

        if (!LOCATION_DATASOURCE.equals(lastSegment.getArrivalCode(), arrivalCode)) {
            throw new SegmentException.SegmentDepartureArrivalCodesException(
                    "Fare arrival code is not compatiple with last segment arrival code [arrival_code=" + arrivalCode
                            + ",last_segment_arrival_code=" + lastSegment.getArrivalCode() + "]");
        }

        // Neighbouring segments must connect at the same location, and the next departure may not
        // be before the previous arrival; equal times are allowed.
        if (segments.size() >= 2) {
            for (int i = 0; i <= (segments.size() - 2); i++) {
                CuriositySegment segment = segments.get(i);
                CuriositySegment nextSegment = segments.get(i + 1);

                if (!LOCATION_DATASOURCE.equals(segment.getArrivalCode(), nextSegment.getDepartureCode())) {
                    throw new SegmentException.SegmentDepartureArrivalCodesException(
                            "Segment arrival code is not compatiple with next segment departure code [segment_arrival_code="
                                    + segment.getArrivalCode() + ",next_segment_departure_code="
                                    + nextSegment.getDepartureCode() + "]");
                }

                if (segment.getArrivalTime().isAfter(nextSegment.getDepartureTime())) {
                    throw new SegmentException.SegmentDepartureArrivalTimesException(
                            "Segment arrival time is after next segment departure time [segment_arrival_time="
                                    + segment.getArrivalTime() + ",next_segment_departure_time="
                                    + nextSegment.getDepartureTime() + "]");
                }
            }
        }
    }

    /**
     * Default hook that indexes every fare.
     */
    protected boolean checkFareBeforeIndexing(CuriositySearch search, CuriosityTrip trip, CuriosityFare fare) {
        return true;
    }
}
