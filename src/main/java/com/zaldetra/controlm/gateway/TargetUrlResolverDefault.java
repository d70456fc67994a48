/*
 * Maps a request URL onto target_uri by replacing the scheme, host, port and context path and
 * keeping the rest, and maps backend redirect URLs back the other way; both go through the
 * overridable getTargetUriParam.
 */
package com.zaldetra.controlm.gateway;

import javax.servlet.http.HttpServletRequest;

public class TargetUrlResolverDefault implements TargetURLResolver {
    private String getRequestPrefix(HttpServletRequest request) {
        StringBuffer requestUrl = request.getRequestURL();
        String requestUri = request.getRequestURI();
        String contextPath = request.getContextPath();
        return requestUrl.substring(0, (requestUrl.length()
                - requestUri.length() + contextPath.length()));
    }

    protected String getTargetUriParam(HttpServletRequest request) {
        return request.getSession().getServletContext()
                .getInitParameter("target_uri");
    }

    @Override
    public String getTargetUrl(HttpServletRequest request) {
        StringBuffer requestUrl = request.getRequestURL();
        String queryString = request.getQueryString();

        if (queryString != null) {
            requestUrl.append('?').append(queryString);
        }
        String targetUriParam = getTargetUriParam(request);
        if (targetUriParam == null)
            return null;
        return targetUriParam
                + requestUrl.substring(getRequestPrefix(request).length());
    }

    @Override
    public String rewriteRedirectResponseUrl(HttpServletRequest request,
            String redirectUrl) {
        String targetUriParam = getTargetUriParam(request);
        if (redirectUrl.startsWith(targetUriParam)) {
            String requestPrefix = getRequestPrefix(request);
            if (targetUriParam.endsWith("/") && !requestPrefix.endsWith("/"))
                requestPrefix += "/";
            return requestPrefix + redirectUrl.substring(targetUriParam.length());
        }

        return redirectUrl;
    }
}
