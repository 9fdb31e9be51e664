package com.jaldeza.web.ambient.api;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides whether a request may pass the Ambient Data servlet filter.
 */
public interface RequestValidator {

    boolean isValid(HttpServletRequest request);
}
