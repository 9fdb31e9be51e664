/*
 * Servlet filter base that, for each request, either lets an excluded path straight through or
 * fills the session's claim store from request data and forwarded cookie claims. It then checks
 * the white list and the request validator, answering 403 on refusal, has the subclass run the
 * start events and sends a tracking cookie when one is due. It makes the store current while the
 * rest of the chain runs, then runs the end events and saves the store back to the session. init
 * must succeed before doFilter, since it sets config and the provider; subclasses supply the
 * engine and the event handling.
 */
package com.telmerex.ambientdata.web;

import com.jaldeza.web.ambient.api.RequestValidator;
import com.telmerex.ambientdata.AmbientDataConfig;
import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.AmbientDataException;
import com.telmerex.ambientdata.CookieConfig;
import com.telmerex.ambientdata.Engine;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.claimstore.cookie.ClaimCookieDeserializer;
import com.telmerex.ambientdata.claimstore.cookie.ClaimsCookie;
import com.telmerex.ambientdata.claimstore.providers.ClaimStoreProvider;
import com.telmerex.ambientdata.claimstore.providers.WebClaimStoreProvider;
import com.telmerex.ambientdata.configuration.CartridgeCategory;
import com.telmerex.ambientdata.web.filter.WhiteListFilter;
import com.telmerex.ambientdata.web.filter.WhiteListIpFilter;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TelmerexReflectionException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet filter that fills the claim store of the HTTP session from each request, lets the
 * subclass run the claim processors on it and makes it the current claim store while the rest of
 * the chain runs.
 */
public abstract class AbstractAmbientDataServletFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractAmbientDataServletFilter.class);

    /**
     * Init parameter: "true" leaves out the cartridges of the System category.
     */
    public static final String FILTER_CARTRIDGE_CATEGORY = "filterCartridgeCategory";

    /**
     * Appended to the instance ID to give the session attribute that holds the claim store.
     */
    private static final String CLAIM_STORE_ATTRIBUTE = "ClaimStore";

    /**
     * Set once in init; doFilter dereferences it without a null check.
     */
    private AmbientDataConfig config;
    private ClaimStoreProvider claimStoreProvider;
    /**
     * Null when no white list is configured.
     */
    private WhiteListFilter whiteListFilter;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Only the exact string "true" selects EMPTY_CATEGORY, the cartridges without a category;
        // any other value or a missing parameter selects ALL.
        CartridgeCategory category = "true".equals(filterConfig.getInitParameter(FILTER_CARTRIDGE_CATEGORY))
                ? CartridgeCategory.EMPTY_CATEGORY : CartridgeCategory.ALL;
        // The context is set first, so the configuration read on the next line comes from this web
        // context.
        AmbientDataContext.setContext(new WebContext(category));
        config = AmbientDataContext.getAmbientDataConfig();
        if (config == null) {
            throw new ServletException("The Ambient Data configuration could not be loaded");
        }
        try {
            // The engine is created only after config is known to be non-null, which the
            // initializeEngine contract relies on.
            initializeEngine();
            String providerClassName = config.getClaimStoreProvider();
            // A configured class name is instantiated by reflection with no constructor arguments
            // and must be a ClaimStoreProvider; otherwise WebClaimStoreProvider is used.
            claimStoreProvider = providerClassName != null
                    ? (ClaimStoreProvider) ReflectionUtil.loadClassInstance(providerClassName, ClaimStoreProvider.class, new Object[0])
                    : new WebClaimStoreProvider();
            // Without a white list, whiteListFilter stays null and doFilter skips that check; a
            // configured custom class name replaces the default WhiteListIpFilter.
            if (config.isWhiteListFilterConfigured()) {
                String whiteListClassName = config.getWhiteListFilterCustomClassName();
                whiteListFilter = whiteListClassName != null
                        ? (WhiteListFilter) ReflectionUtil.loadClassInstance(whiteListClassName, WhiteListFilter.class, new Object[0])
                        : new WhiteListIpFilter();
            }
        } catch (AmbientDataException | TelmerexReflectionException | ConfigurationException e) {
            // Each of these failures becomes a ServletException, so the container sees the filter
            // fail to initialize.
            throw new ServletException("Unable to initialize the Ambient Data framework", e);
        }
        LOG.info("Ambient Data servlet filter initialized with cartridge category {}", category);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // The context path is removed before matching, so the URI /app/static/a.css with context
        // /app gives /static/a.css, which then matches an excluded path of /static by prefix.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        for (String excludedPath : config.getExcludedPaths()) {
            if (path.startsWith(excludedPath)) {
                LOG.debug("Path {} is excluded from Ambient Data processing", path);
                // An excluded request gets no session, no claim store and no current store, which
                // is why the end-to-end test sees "no claim store" there.
                chain.doFilter(request, response);
                return;
            }
        }

        // getSession() creates a session when there is none, so every non-excluded request has
        // one.
        HttpSession session = request.getSession();
        // Keying the attribute by instance ID keeps apart the stores of filters with different IDs
        // in the same session.
        String claimStoreAttribute = config.getInstanceID() + CLAIM_STORE_ATTRIBUTE;
        ClaimStore claimStore = (ClaimStore) session.getAttribute(claimStoreAttribute);
        // A missing store counts as a new session, so session start events run once for each new
        // store.
        boolean sessionIsNew = claimStore == null;
        if (sessionIsNew) {
            claimStore = claimStoreProvider.newClaimStore();
        }

        // Cookies are flattened to name and value; when two cookies share a name, the later one
        // wins.
        Map<String, String> cookies = new HashMap<>();
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                cookies.put(cookie.getName(), cookie.getValue());
            }
        }
        CookieConfig trackingCookie = config.getCookieConfiguration(CookieConfig.CookieType.TRACKING);
        // Request claims go in before forwarded claims, so a globally accepted forwarded claim
        // with the same URI can overwrite one of them.
        putRequestClaims(request, session, claimStoreAttribute, cookies, trackingCookie.getCookieName(), claimStore);
        if (config.isAcceptingForwardedClaims()) {
            putForwardedClaims(cookies, claimStore);
        }

        try {
            // The white list sees the store after request and forwarded claims are in, but before
            // any processor has run.
            if (whiteListFilter != null && !whiteListFilter.isValid(claimStore)) {
                LOG.debug("Request refused by the white list");
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // The validator comes from the subclass on each request; null means no validation is
            // done.
            RequestValidator requestValidator = getRequestValidator();
            if (requestValidator != null && !requestValidator.isValid(request)) {
                LOG.debug("Request refused by the request validator");
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // Start events run only when both checks pass; a refused request returns before any
            // processor runs and before the store is saved to the session.
            processStartEvents(claimStore, sessionIsNew);
            // The tracking cookie is sent only when the cookie claim is exactly Boolean.TRUE and
            // the request did not already carry the cookie, so it goes out on the first response
            // and not again; its value is the tracking ID chosen in putRequestClaims.
            if (Boolean.TRUE.equals(claimStore.get(config.getCookieClaimName())) && !cookies.containsKey(trackingCookie.getCookieName())) {
                Cookie cookie = new Cookie(trackingCookie.getCookieName(), (String) claimStore.get(WebClaims.TRACKING_ID));
                if (StringUtils.isNotEmpty(trackingCookie.getPath())) {
                    cookie.setPath(trackingCookie.getPath());
                }
                response.addCookie(cookie);
            }

            WebContext.setCurrentClaimStore(claimStore);
            try {
                chain.doFilter(request, response);
            } finally {
                // The nested finally drops request-scoped claims, saves the store and clears the
                // current store even when the chain or the end events throw. Request-scoped claims
                // are dropped before saving, so only longer-lived claims reach the next request.
                try {
                    processEndEvents(claimStore);
                } finally {
                    claimStore.removeRequestScopedClaims();
                    session.setAttribute(claimStoreAttribute, claimStore);
                    WebContext.setCurrentClaimStore(null);
                }
            }
        } catch (AmbientDataException | TelmerexReflectionException e) {
            // Checked framework failures reach the container as ServletException.
            throw new ServletException("Ambient Data processing failed", e);
        }
    }

    /**
     * Puts the claims of the request, the session and the tracking ID into the store, and the
     * cookie claim with its default value when the store has none.
     */
    private void putRequestClaims(HttpServletRequest request, HttpSession session, String claimStoreAttribute,
                                  Map<String, String> cookies, String trackingCookieName, ClaimStore claimStore) {
        claimStore.put(WebClaims.REQUEST_URI, request.getRequestURI());
        String queryString = request.getQueryString();
        // The query string is appended only when present, so a request for /hello?name=Ann keeps
        // "?name=Ann" while a request for /hello gets no trailing "?".
        claimStore.put(WebClaims.REQUEST_FULL_URL, request.getRequestURL() + (queryString != null ? "?" + queryString : ""));

        Map<String, String[]> headers = new HashMap<>();
        for (String name : Collections.list(request.getHeaderNames())) {
            // Each header name maps to all of its values, so a repeated header keeps every value
            // as an array element.
            headers.put(name, Collections.list(request.getHeaders(name)).toArray(new String[0]));
        }
        claimStore.put(WebClaims.REQUEST_HEADERS, headers);
        // The parameter map is copied into a HashMap of String arrays, the shape
        // ClaimCookieDeserializer rebuilds for this claim.
        claimStore.put(WebClaims.REQUEST_PARAMETERS, new HashMap<>(request.getParameterMap()));
        claimStore.put(WebClaims.REQUEST_COOKIES, cookies);

        Map<String, String> serverVariables = new HashMap<>();
        // REMOTE_HOST holds the remote address as returned by getRemoteAddr, not a resolved host
        // name.
        serverVariables.put("REMOTE_HOST", request.getRemoteAddr());
        serverVariables.put("REQUEST_METHOD", request.getMethod());
        claimStore.put(WebClaims.SERVER_VARIABLES, serverVariables);

        claimStore.put(WebClaims.SESSION_ID, session.getId());
        Map<String, Object> sessionAttributes = new HashMap<>();
        for (String name : Collections.list(session.getAttributeNames())) {
            // The store's own session attribute is skipped, so the store never holds itself as a
            // claim.
            if (!name.equals(claimStoreAttribute)) {
                sessionAttributes.put(name, session.getAttribute(name));
            }
        }
        claimStore.put(WebClaims.SESSION_ATTRIBUTES, sessionAttributes);

        // The tracking cookie comes first, then the ID already in the store, then a fresh random
        // UUID, so a session keeps its ID even when the cookie is absent.
        String trackingId = cookies.get(trackingCookieName);
        if (trackingId == null) {
            trackingId = (String) claimStore.get(WebClaims.TRACKING_ID);
        }
        claimStore.put(WebClaims.TRACKING_ID, trackingId != null ? trackingId : UUID.randomUUID().toString());

        // The default cookie claim value is put only when the store has no such claim, so a value
        // changed by a processor lasts across requests.
        if (!claimStore.contains(config.getCookieClaimName())) {
            claimStore.put(config.getCookieClaimName(), config.getDefaultCookieClaimValue());
        }
    }

    /**
     * Puts the globally accepted claims that the ADF cookies (prefix followed by 1, 2, ...) carry
     * into the store.
     */
    private void putForwardedClaims(Map<String, String> cookies, ClaimStore claimStore) {
        List<ClaimsCookie> claimsCookies = new ArrayList<>();
        // Cookies are read as prefix1, prefix2 and so on, and the loop stops at the first missing
        // number, so with prefix1 and prefix3 only prefix1 is read; this list order is the chunk
        // order the deserializer concatenates.
        for (int i = 1; cookies.containsKey(config.getADFCookiePrefix() + i); i++) {
            String name = config.getADFCookiePrefix() + i;
            claimsCookies.add(new ClaimsCookie(name, cookies.get(name).getBytes(StandardCharsets.UTF_8)));
        }
        // Invalid Base64, invalid JSON or a non-URI claim name gives an empty map, so such cookies
        // add no claims.
        for (Map.Entry<URI, Object> claim : ClaimCookieDeserializer.deserializeClaims(claimsCookies).entrySet()) {
            // Acceptance compares the claim URI's string form, such as test:forwarded, against the
            // configured list; any other claim is only logged.
            if (config.getGloballyAcceptedClaims().contains(claim.getKey().toString())) {
                claimStore.put(claim.getKey(), claim.getValue());
            } else {
                LOG.debug("Forwarded claim {} is not globally accepted", claim.getKey());
            }
        }
    }

    @Override
    public void destroy() {
        AmbientDataContext.setContext(null);
    }

    /**
     * Creates the engine; called once from init, after the configuration is loaded.
     */
    protected abstract void initializeEngine() throws AmbientDataException;

    protected abstract Engine getEngine();

    /**
     * Runs the processors of the session start (for a new session) and of the request start.
     */
    protected abstract ClaimStore processStartEvents(ClaimStore claimStore, boolean sessionIsNew) throws AmbientDataException;

    /**
     * Runs the processors of the request end.
     */
    protected abstract ClaimStore processEndEvents(ClaimStore claimStore) throws AmbientDataException;

    /**
     * @return the validator the request must pass, or null when none is configured
     */
    protected abstract RequestValidator getRequestValidator() throws TelmerexReflectionException;
}
