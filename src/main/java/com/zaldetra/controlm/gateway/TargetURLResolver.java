package com.zaldetra.controlm.gateway;

import javax.servlet.http.HttpServletRequest;

/**
 * Picks the target URL of each request and maps the target's redirects back to the gateway.
 */
public interface TargetURLResolver {

    String getTargetUrl(HttpServletRequest request);

    String rewriteRedirectResponseUrl(HttpServletRequest request, String redirectUrl);
}
