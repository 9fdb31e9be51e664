package com.telmerex.ambientdata.web;

import java.net.URI;

/**
 * Static class holding claims URIs for all well-known claims.
 */
public final class WebClaims {
    /**
     * Constant holder with no instances. All keys use the "taf" scheme with colon-separated parts,
     * such as "taf:request:uri". URI.create throws IllegalArgumentException on a malformed string,
     * which would make initialization of this class fail. These URIs are ClaimStore keys, matched
     * by URI equality, so the strings must stay identical to what readers and writers use.
     */
    private WebClaims() {
    }

    // Request context
    // /////////////////////////////////////////////////////////////////////////

    /**
     * URI of the request.
     */
    public static final URI REQUEST_URI = URI.create("taf:request:uri");

    /**
     * Full URL of the request.
     */
    public static final URI REQUEST_FULL_URL = URI.create("taf:request:full_url");

    /**
     * The headers of the request.
     */
    public static final URI REQUEST_HEADERS = URI.create("taf:request:headers");

    /**
     * The headers of the response.
     */
    public static final URI RESPONSE_HEADERS = URI.create("taf:response:headers");

    /**
     * Parameters of the current request.
     */
    public static final URI REQUEST_PARAMETERS = URI.create("taf:request:parameters");

    /**
     * Cookies of the current request.
     */
    public static final URI REQUEST_COOKIES = URI.create("taf:request:cookies");

    /**
     * Server variables of the current request.
     */
    public static final URI SERVER_VARIABLES = URI.create("taf:server:variables");

    // Session Context
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Use this claim to access the current session ID.
     */
    public static final URI SESSION_ID = URI.create("taf:session:id");

    /**
     * Use this claim to access the current tracking ID of the visitor.
     */
    public static final URI TRACKING_ID = URI.create("taf:tracking:id");

    /**
     * All the attributes in the current HTTP session.
     */
    public static final URI SESSION_ATTRIBUTES = URI.create("taf:session:attributes");

    // Claim Processor Specific Context Values
    // ///////////////////////////////////////////////////////////////

    /**
     * Claim for the response cookie generation.
     */
    public static final URI DEFAULT_COOKIE_CLAIM = URI.create("taf:response:cookie:generation");
}
