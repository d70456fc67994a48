/*
 * A proxy servlet that forwards each request to a backend URL chosen per request by a resolver,
 * and that at startup launches watchdog threads which restart backends through scripts. During
 * super.init the base class calls initTarget, which creates the resolver, and then
 * createHttpClient; init then reads the port and script parameters and starts one daemon
 * KeepProxyTargetAlive thread per start script. service rejects requests on a disallowed port and
 * asks the resolver for the target URL. It stores the target URI and host as request attributes
 * for the base class and turns connection failures into JSON bodies with status 502. destroy
 * clears the static flag that ends every watchdog loop.
 */
package com.zaldetra.controlm.gateway;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.impl.AvalonLogger;
import org.apache.commons.logging.impl.Jdk13LumberjackLogger;
import org.apache.commons.logging.impl.Jdk14Logger;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.apache.commons.logging.impl.LogKitLogger;
import org.apache.commons.logging.impl.NoOpLog;
import org.apache.commons.logging.impl.ServletContextCleaner;
import org.apache.commons.logging.impl.SimpleLog;
import org.apache.commons.logging.impl.WeakHashtable;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.mitre.dsmiley.httpproxy.ProxyServlet;

public class EMGateway extends ProxyServlet {


    private static final long serialVersionUID = 1L;
    /**
     * The logger is registered under ProxyServlet's class name, so these messages share that
     * logger's name and level with KeepProxyTargetAlive.
     */
    private static final Logger logger = Logger
            .getLogger(ProxyServlet.class.getName());
    /**
     * Assigned in initTarget, which falls back to TargetUrlResolverDefault, so it is non-null
     * before service or rewriteUrlFromResponse use it.
     */
    private TargetURLResolver resolver = null;
    /**
     * Sentinel for no port restriction; init only keeps a configured port in 1025-65535, so 0
     * cannot collide with a real restriction.
     */
    private final int ALLOW_ANY_PORT = 0;
    /**
     * Written only in init and read on every request in service.
     */
    private int allowedIncomingPort = ALLOW_ANY_PORT;
    /**
     * Separates script paths in start_script and stop_script; its presence in start_script
     * switches init to one watchdog per script.
     */
    private final String START_STOP_SCRIPTS_DELIMETER = ",";

    // references the commons-logging implementation classes so they get loaded
    static {
        Class<?> classes[] = {
               LogFactoryImpl.class,
               WeakHashtable.class,
               Log4JLogger.class,
               AvalonLogger.class,
               LogKitLogger.class,
               NoOpLog.class,
               ServletContextCleaner.class,
               SimpleLog.class,
               Jdk13LumberjackLogger.class,
               Jdk14Logger.class
        };
    }
    
    @Override
    protected String getCookieNamePrefix(String name) {
        // The name argument is ignored, so every cookie gets the same prefix, built from the
        // runtime class, e.g. "!Proxy!EMGateway" for this class itself.
        return "!Proxy!" + getClass().getSimpleName();
    }

    /**
     * Copies the request headers and adds the original request URL and the
     * remote address of the client.
     */
    @Override
    protected void copyRequestHeaders(HttpServletRequest servletRequest,
            HttpRequest proxyRequest) {
        // The base class copies the headers first, so the two headers set afterwards replace any
        // same-named headers sent by the client; X-Remote-Addr carries the literal "null" when the
        // remote address is unknown.
        super.copyRequestHeaders(servletRequest, proxyRequest);
        proxyRequest.setHeader("X-Forwarded-URL", servletRequest.getRequestURL().toString());
        proxyRequest.setHeader("X-Remote-Addr", servletRequest.getRemoteAddr() == null? "null" : servletRequest.getRemoteAddr());
    }

    @Override
    protected HttpClient createHttpClient() {
        // Pool limits come from the context parameters max-connections and
        // max-connections-per-route, and an absent parameter leaves the pool default. A
        // non-numeric value throws NumberFormatException, which the handler below catches before
        // building a client from the base class's settings. Both paths disable redirect handling,
        // so 3xx responses reach the base class, which rewrites their location through
        // rewriteUrlFromResponse.
        try {
           // check it first before falling back to default httpClient
           PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
           String maxConnectionsStr = this.getServletContext().getInitParameter("max-connections");
           if (maxConnectionsStr != null) {
               cm.setMaxTotal(Integer.parseInt(maxConnectionsStr));
           }
           String maxConnectionsPerRouteStr = this.getServletContext().getInitParameter("max-connections-per-route");
           if (maxConnectionsPerRouteStr != null) {
               cm.setDefaultMaxPerRoute(Integer.parseInt(maxConnectionsPerRouteStr));
           }

           return HttpClients.custom()
               .setConnectionManager(cm)
               .setDefaultRequestConfig(buildRequestConfig())
               .disableRedirectHandling().build();
       } catch (Throwable e) {
           // Any Throwable is logged at INFO level instead of failing init, and the fallback
           // client is built from the base class's request config, socket config, maxConnections
           // and useSystemProperties.
           logger.info("Failed to create PoolingHttpClientConnectionManager for " +
                       this.getServletContext().getServletContextName() +
                       ". Using default HttpClient.");
           logger.log(Level.INFO, "Failed to create PoolingHttpClientConnectionManager", e);
           HttpClientBuilder clientBuilder = HttpClientBuilder.create()
                   .setDefaultRequestConfig(buildRequestConfig())
                   .setDefaultSocketConfig(buildSocketConfig())
                   .setMaxConnTotal(maxConnections)
                   .disableRedirectHandling();
           if (useSystemProperties)
               clientBuilder = clientBuilder.useSystemProperties();
           // Don't handle redirects -- return them to the client
           return clientBuilder.build();
       }
    }
    
    @Override
    protected void initTarget() {
        // No fixed target is set here; only the resolver is chosen. target_resolver_class must
        // name a TargetURLResolver with a public no-argument constructor. A missing class, failed
        // construction or failed cast is logged and leaves resolver null.
        String targetResolverName = getServletContext().getInitParameter("target_resolver_class");
        if (targetResolverName != null) {
            Class<?> resolverClass;
            try {
                resolverClass = Class.forName(targetResolverName);
                resolver = (TargetURLResolver) resolverClass.newInstance();
                logger.log(Level.INFO, "created resolver -  instance of "
                        + targetResolverName);
            } catch (Exception e) {
                logger.log(Level.INFO, "Failed to create class"
                        + targetResolverName, e);
            }
        }
        // Gives a resolver whenever target_resolver_class is absent or could not be instantiated.
        if (resolver == null)
            resolver = new TargetUrlResolverDefault();
    }

    @Override
    protected String rewriteUrlFromRequest(HttpServletRequest servletRequest) {
        // Returns the complete target URL, including the query string, that service stored for
        // this request, so the base class forwards to exactly what the resolver produced.
        return (String) servletRequest.getAttribute(ATTR_TARGET_URI);
    }

    @Override
    protected String rewriteUrlFromResponse(HttpServletRequest request,
            String redirectUrl) {
        // Hands redirect locations to the resolver, which maps backend URLs back onto this
        // servlet's public prefix.
        return resolver.rewriteRedirectResponseUrl(request, redirectUrl);
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Must run first, since it creates the resolver and HTTP client that later requests rely
        // on.
        super.init(config);
        String appContext = config.getServletContext().getContextPath();
        if (appContext != null && !appContext.isEmpty()) {
            // Drops the leading "/", e.g. "/app" becomes "app". The result names the _desiredDown
            // marker file of the watchdog. The root context's empty path stays empty.
            appContext = appContext.substring(1);
        } else {
            appContext = "";
        }
        String targetUri = config.getServletContext().getInitParameter("target_uri");
        String startScript = config.getServletContext().getInitParameter("start_script");
        String stopScript = config.getServletContext().getInitParameter("stop_script");
        String incomingPort = config.getServletContext().getInitParameter("allowed_incoming_port");
        try {
            // A missing, empty or "*" value allows any port, and so does "0". For example, "8443"
            // restricts requests to 8443; "80" is below 1025, so it is logged and replaced by any
            // port; "abc" throws NumberFormatException, which the catch below treats the same way.
            if ( ! "*".equals(incomingPort) && incomingPort != null && !incomingPort.isEmpty())
                allowedIncomingPort = Integer.parseInt(incomingPort);
            else
                allowedIncomingPort = ALLOW_ANY_PORT;
            if ( allowedIncomingPort != ALLOW_ANY_PORT && (allowedIncomingPort < 1025 || allowedIncomingPort > 65535)  ) {
                logger.warning("Incoming port expected to be between 1025 and 65535 or 0 to accept from all ports. found: "+incomingPort+", setting by default to allow incoming requests from all ports");
                allowedIncomingPort = ALLOW_ANY_PORT;
            }
            logger.info("Incoming traffic allowed from "+ ( allowedIncomingPort == ALLOW_ANY_PORT ? "any" : allowedIncomingPort) + " port"  );

        } catch (Exception ignored) {
            logger.warning("Cannot parse allowed_incoming_port value '"+incomingPort+"', setting by default to allow incoming requests from all ports");
            allowedIncomingPort = ALLOW_ANY_PORT;
        }
        // A comma anywhere in start_script selects one watchdog per script. A single script starts
        // one watchdog on target_uri, and without start_script no watchdog runs.
        if (startScript != null && startScript.contains(START_STOP_SCRIPTS_DELIMETER)) {
            // we have multiple scripts
            startMultipleWatchdogs(config, startScript, stopScript, appContext);
        } else if (startScript != null){
            // we have only one script
            // Without stop_script, the start script is reused as stop script, as with several.
            if (stopScript == null)
                stopScript = startScript;
            String emHome = System.getProperty("EM_HOME");
            if (!startScript.startsWith(File.separator) && emHome != null
                    && !emHome.endsWith(File.separator)) {
                startScript = File.separator + startScript;
                stopScript = File.separator + stopScript;
            }
            // With EM_HOME "/opt/em" and start_script "bin/start.sh", a separator is inserted
            // first, giving "/opt/em/bin/start.sh"; without the EM_HOME system property the paths
            // stay as configured.
            if (emHome != null) {
                // put full script path
                startScript = emHome + startScript;
                stopScript = emHome + stopScript;
            }
            KeepProxyTargetAlive keepAliveRunnable = new KeepProxyTargetAlive(
                    targetUri, startScript, stopScript, appContext);
            // The thread is named after the target URI and is a daemon, so it does not keep the
            // JVM alive; its loop ends only when destroy clears the shared flag.
            Thread keepAlive = new Thread(keepAliveRunnable, targetUri);
            keepAlive.setDaemon(true);
            keepAlive.start();
        }
    }

    /**
     * Start and stop scripts are paired by position. Without stop_script, the start scripts are
     * reused as stop scripts. Script 0 watches target_uri, and script i watches mapping entry i-1
     * of target_uri_mapping. Missing or malformed entries fall back to target_uri.
     */
    private void startMultipleWatchdogs(ServletConfig sconf, String startScript, String stopScript, String appContext) {
        // Entries are not trimmed, so the text between commas is used as is.
        String[] startScripts = startScript.split(START_STOP_SCRIPTS_DELIMETER);
        String[] stopScripts = (stopScript != null ? stopScript : startScript).split(START_STOP_SCRIPTS_DELIMETER);
        // Null when target_uri_mapping is absent; an entry without exactly one space-separated
        // pattern and URL keeps its position as null.
        String[] targets = TargetUrlResolverMulti.getTargetsFromMappingString(sconf.getServletContext().getInitParameter("target_uri_mapping"));
        String targetUri = sconf.getServletContext().getInitParameter("target_uri");

        // A count mismatch returns before any thread starts, so no watchdog runs at all.
        if (startScripts.length != stopScripts.length) {
            logger.severe("Configuration error for multiple start/stop scripts: " +
                    "parameters 'start_script' and 'stop_script' have a different number of scripts");
            // Log scripts to save in a log file for debugging.
            logger.severe("start_script: " + startScript + "\n" + " stop_script: " + Arrays.toString(stopScripts));
            return;
        }
        for (int i = 0; i < startScripts.length; i++) {
            // Each path gets the EM_HOME prefix by the same rule as the single-script case.
            startScripts[i] = getScriptFullpath(startScripts[i]);
        }
        for (int i = 0; i < stopScripts.length; i++) {
            stopScripts[i] = getScriptFullpath(stopScripts[i]);
        }
        for (int i = 0; i < startScripts.length; i++) {
            int mappingIndex = i - 1;
            String targetUriForThisScript = (mappingIndex >= 0 // the first script uses target_uri
                    && targets != null
                    && targets.length > mappingIndex
                    && targets[mappingIndex] != null) ? targets[mappingIndex] : targetUri;
            KeepProxyTargetAlive keepAliveRunnable = new KeepProxyTargetAlive(
                    targetUriForThisScript, startScripts[i], stopScripts[i], appContext);
            logger.info("starting KeepProxyTargetAlive: "
                    + "targetUri="+targetUriForThisScript+", "
                    + "startScript="+startScripts[i]+", "
                    + "stopScript="+stopScripts[i]);
            Thread keepAlive = new Thread(keepAliveRunnable, targetUriForThisScript);
            keepAlive.setDaemon(true);
            keepAlive.start();
        }
    }

    /**
     * Prefixes the path with the EM_HOME system property and adds a separator only when neither
     * side has one. For example, "/opt/em/" plus "bin/start" gives "/opt/em/bin/start", and
     * "/opt/em" plus "/x" gives "/opt/em/x", so absolute paths are prefixed too. Without EM_HOME
     * the script is returned unchanged.
     */
    private String getScriptFullpath(String script) {
        String emHome = System.getProperty("EM_HOME");
        if (!script.startsWith(File.separator) && emHome != null
                && !emHome.endsWith(File.separator)) {
            script = File.separator + script;
        }
        if (emHome != null) {
            // put full script path
            script = emHome + script;
        }
        return script;
    }

    /**
     * Ends the loops of all watchdogs, so no start script runs after undeploy.
     */
    @Override
    public void destroy() {
        // A watchdog sees the cleared flag only after its current probe and its sleep of up to 10
        // seconds; a start script that is already running is not interrupted.
        KeepProxyTargetAlive.setApplicationStillDeployed(false);
        super.destroy();
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
        // Restricted ports lie in 1025-65535, so a request whose port is 0 and is defaulted to 80
        // or 443 is always rejected while a restriction is set. A scheme other than http or https
        // keeps 0 and is rejected as well.
        int serverPort = request.getServerPort();
        if ( serverPort == 0 ) { // no port was specified, selecting default one according to protocol
            if ( "http".equals(request.getScheme()) )
                serverPort = 80;
            else if ("https".equals(request.getScheme())) {
                serverPort = 443;
            } else {
                logger.warning("Failed to identified incoming port");
            }
        }
        if ( allowedIncomingPort != ALLOW_ANY_PORT && serverPort != allowedIncomingPort ) {
            logger.warning(String.format("Traffic was blocked because is not allowed from this port '%s', accepting only from '%s'",serverPort,allowedIncomingPort));
            String errorMsg = "Failed to reach backend server. Request cannot be served on specified port. Please consult with Control-M owner.";
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            // The blocked request gets a JSON error body and status 403 and is never forwarded.
            response.getWriter().print(jsonErrorMsg(errorMsg));
            response
               .setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // The default resolver returns null only when target_uri is missing; the request then gets
        // status 404 with a JSON body.
        String targetUrl = resolver.getTargetUrl(request);
        if (targetUrl == null) {
            // getSession creates a session if the request has none.
            String errorMsg = "Context parameter target-uri is not defined at " + request.getSession().getServletContext().getContextPath() + " under emweb/tomcat/conf/Catalina/localhost";
            response.getWriter().print(jsonErrorMsg(errorMsg));
            response
                 .setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        logger.finer("Forwarding request to " + targetUrl);
        // rewriteUrlFromRequest reads this attribute back when the base class builds the proxied
        // request.
        request.setAttribute(ATTR_TARGET_URI, targetUrl);
        URI targetUriObj;
        try {
            // The base class forwards to the host stored under ATTR_TARGET_HOST. Target and host
            // are kept per request, as concurrent requests share this servlet.
            targetUriObj = new URI(targetUrl);
        } catch (Exception e) {
            // A target URL that URI cannot parse, such as one containing a raw space, ends the
            // request with ServletException.
            throw new ServletException("Trying to process targetUrl: "
                    + targetUrl, e);
        }
        HttpHost targetHost = URIUtils.extractHost(targetUriObj);
        request.setAttribute(ATTR_TARGET_HOST, targetHost);
        try {
            // Only these two exceptions become JSON 502 responses. UnknownHostException covers a
            // host that cannot be resolved, and HttpHostConnectException covers a host with no
            // listener; any other exception propagates.
            super.service(request, response);
        } catch (UnknownHostException e){
                String errorMsg = "Failed to reach backend server at " +
                          targetUriObj + ", " + targetHost.getHostName() + " is an unknown host. " +
                          "Please check mapping at " + request.getSession().getServletContext().getContextPath() + " under .../emweb/tomcat/conf/Catalina/localhost";
                response.getWriter().print(jsonErrorMsg(errorMsg));
                response
                   .setStatus(HttpServletResponse.SC_BAD_GATEWAY);
        } catch (HttpHostConnectException e) {
            String errorMessage = request.getSession().getServletContext().getInitParameter("no_response_message");
            if ( errorMessage == null )
                errorMessage = "";
            String errorMsg = "Failed to reach backend server at " + targetUriObj + ". " +
                               "No listener found at port: " + targetHost.getPort() + ". " + errorMessage;
            response.getWriter().print(jsonErrorMsg(errorMsg));
            response
                    .setStatus(HttpServletResponse.SC_BAD_GATEWAY);

        }
    }
    
    public LogFactoryImpl getLogFactoryImpl(){
        return null;
    }

    private static String jsonErrorMsg(String message) {
        // For message "x" this yields { "errors" : [ { "message": "x"}]}.
        return  "{ \"errors\" : [ " + "{ \"message\": \"" + message + "\"}" + "]}";
    }
}
