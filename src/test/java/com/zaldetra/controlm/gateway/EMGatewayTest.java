/*
 * Deploys the gateway webapp from src/main/webapp on loopback, with context parameters chosen per
 * test, and sends real HTTP requests through it to one JDK HttpServer backend that all tests
 * share. The backend echoes the URI it received and answers 302 for paths ending in redirect-in or
 * redirect-out, so tests can check forwarding, header replacement, redirect rewriting, path
 * mapping, port limits and the JSON errors returned when a target is down. Watchdog tests write
 * small shell scripts that append their arguments to a .ran file, then poll that file or look up
 * watchdog threads by name. The backend is started once per class; each test resets the shared
 * deployed flag and EM_HOME, and startGateway stops any earlier instance first, so one test can
 * redeploy with new parameters.
 */
package com.zaldetra.controlm.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs EMGateway as web.xml registers it, in an embedded Tomcat 9 under /gw, against a loopback
 * backend that records the last request it was sent.
 */
public class EMGatewayTest {

    /**
     * Started once in startBackend and shared by every test in the class.
     */
    private static HttpServer backend;
    private static String backendUrl;
    /**
     * Volatile because the handler writes these on the server's threads while the test thread
     * reads them; only the latest request is kept, so the concurrent test checks response bodies
     * instead.
     */
    private static volatile String lastMethod, lastUri;
    private static volatile Headers lastHeaders;

    /**
     * A fresh folder for each test; it serves as EM_HOME, as Tomcat's base directories and as the
     * place for scripts.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Null whenever no gateway is running, which lets stopGateway be called twice without harm.
     */
    private Tomcat tomcat;
    private int port;
    /**
     * Per-instance, so a test that clears it to the root context does not affect other tests; it
     * must be set before startGateway.
     */
    private String contextPath = "/gw";

    @BeforeClass
    public static void startBackend() throws IOException {
        // Port 0 lets the system pick a free port, which backendUrl then records.
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backendUrl = "http://127.0.0.1:" + backend.getAddress().getPort();
        backend.createContext("/", exchange -> {
            lastMethod = exchange.getRequestMethod();
            lastUri = exchange.getRequestURI().toString();
            lastHeaders = exchange.getRequestHeaders();
            // Matching uses the path without the query, while lastUri keeps the query.
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            if (path.endsWith("/redirect-in")) {
                // Points back into the backend, so the gateway is expected to turn it into its own
                // address.
                exchange.getResponseHeaders().set("Location", backendUrl + "/landed");
                status = 302;
            } else if (path.endsWith("/redirect-out")) {
                // Points outside every target, so the gateway is expected to pass it through
                // unchanged.
                exchange.getResponseHeaders().set("Location", "http://127.0.0.1:1/elsewhere");
                status = 302;
            }
            // Echoes the raw URI, e.g. target /api plus request /hello?q=1 gives "backend saw
            // /api/hello?q=1".
            byte[] body = ("backend saw " + lastUri).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop(0);
    }

    @Before
    public void setUp() throws IOException {
        // One JVM runs every test, and a stopped gateway leaves the shared flag false.
        KeepProxyTargetAlive.setApplicationStillDeployed(true);
        // A JVM-wide property; the desired-down marker test creates etc/emweb/gw_desiredDown under
        // this root.
        System.setProperty("EM_HOME", tmp.getRoot().getAbsolutePath());
    }

    @After
    public void stopGateway() throws Exception {
        if (tomcat != null) {
            tomcat.stop();
            tomcat.destroy();
            tomcat = null;
        }
    }

    /** Deploys the gateway with context parameters given as name, value pairs. */
    private void startGateway(String... params) throws Exception {
        // Stops an earlier deployment so a test can restart the gateway with other parameters.
        stopGateway();
        tomcat = new Tomcat();
        // A new base directory on each start keeps restarts from sharing a work directory.
        tomcat.setBaseDir(tmp.newFolder().getAbsolutePath());
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // Without Tomcat's default descriptor, only the webapp's own web.xml configures the
        // context.
        tomcat.setAddDefaultWebXmlToWebapp(false);
        // The relative path resolves against the working directory, so tests must run from the
        // project root.
        Context context = tomcat.addWebapp(contextPath, new File("src/main/webapp").getAbsolutePath());
        // Parameters are read in pairs; an odd count would throw ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < params.length; i += 2) {
            context.addParameter(params[i], params[i + 1]);
        }
        tomcat.start();
        // Read after start, because port 0 gets its real number only once the connector binds.
        port = tomcat.getConnector().getLocalPort();
    }

    private HttpURLConnection request(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(gatewayUrl() + path).openConnection();
        // Redirects are not followed, so tests see the 302 and its Location header.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    private String gatewayUrl() {
        return "http://127.0.0.1:" + port + contextPath;
    }

    private static String body(HttpURLConnection conn) throws IOException {
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so 403, 404
        // and 502 bodies come from the error stream.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole stream a single token; an empty stream gives "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    private static String closedPortUrl() throws IOException {
        // The socket closes on return, so nothing listens on that port afterwards unless another
        // process takes it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** Writes an executable script that appends its arguments to name.ran beside it. */
    private File script(String name) throws IOException {
        File script = new File(tmp.getRoot(), name);
        // Each run appends one line with its arguments, e.g. "start", to name.ran.
        Files.write(script.toPath(), ("#!/bin/sh\necho \"$@\" >> \"" + ran(name) + "\"\n")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(script.setExecutable(true));
        return script;
    }

    private File ran(String name) {
        return new File(tmp.getRoot(), name + ".ran");
    }

    private static String waitForRun(File ran) throws Exception {
        // The shell creates the file before echo writes to it.
        for (int i = 0; i < 100 && ran.length() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(ran + " was not written", ran.length() > 0);
        // Trim drops echo's newline; a second run would add a second line, so tests delete the
        // file between phases.
        return new String(Files.readAllBytes(ran.toPath()), StandardCharsets.UTF_8).trim();
    }

    /**
     * Watchdog threads are named after their target URI; this returns null when no live thread has
     * that name.
     */
    private static Thread watchdog(String targetUri) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(targetUri)) {
                return thread;
            }
        }
        return null;
    }

    @Test
    public void forwardsRequestWithItsOwnHeaders() throws Exception {
        startGateway("target_uri", backendUrl + "/api");
        HttpURLConnection conn = request("/hello?q=1");
        conn.setRequestMethod("DELETE");
        // A client-supplied value that the gateway must replace instead of adding to.
        conn.setRequestProperty("X-Forwarded-URL", "http://client.example/own");
        assertEquals(200, conn.getResponseCode());
        assertEquals("backend saw /api/hello?q=1", body(conn));
        assertEquals("DELETE", lastMethod);
        // The forwarded URL is the gateway address and path without the query string.
        assertEquals(gatewayUrl() + "/hello", lastHeaders.getFirst("X-Forwarded-URL"));
        assertEquals(1, lastHeaders.get("X-Forwarded-URL").size());
        assertEquals("127.0.0.1", lastHeaders.getFirst("X-Remote-Addr"));
    }

    @Test
    public void rootContextForwards() throws Exception {
        contextPath = "";
        startGateway("target_uri", backendUrl);
        assertEquals("backend saw /x", body(request("/x")));
    }

    @Test
    public void redirectsIntoTargetComeBackAsGatewayAddress() throws Exception {
        startGateway("target_uri", backendUrl);
        HttpURLConnection in = request("/redirect-in");
        assertEquals(302, in.getResponseCode());
        // The backend's own /landed address comes back under the gateway URL.
        assertEquals(gatewayUrl() + "/landed", in.getHeaderField("Location"));
        HttpURLConnection out = request("/redirect-out");
        assertEquals(302, out.getResponseCode());
        assertEquals("http://127.0.0.1:1/elsewhere", out.getHeaderField("Location"));
    }

    @Test
    public void mappingPicksTargetByPathAndSkipsMalformedEntries() throws Exception {
        // "malformed" has no space and is skipped; /mapped/x keeps its full path under the mapped
        // target, giving /other/mapped/x, while /plain falls to the default.
        startGateway("target_uri", backendUrl + "/default",
                "target_resolver_class", TargetUrlResolverMulti.class.getName(),
                "target_uri_mapping", "malformed,/mapped " + backendUrl + "/other");
        assertEquals("backend saw /other/mapped/x", body(request("/mapped/x")));
        assertEquals("backend saw /default/plain", body(request("/plain")));
    }

    @Test
    public void concurrentRequestsKeepTheirOwnTargets() throws Exception {
        String down = closedPortUrl();
        startGateway("target_resolver_class", TargetUrlResolverMulti.class.getName(),
                "target_uri_mapping", "/up " + backendUrl + "/up,/down " + down + "/down");
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> answers = new ArrayList<>();
        // 400 requests on 4 threads alternate targets: even i goes to /up, odd i to the closed
        // port.
        for (int i = 0; i < 400; i++) {
            String path = (i % 2 == 0 ? "/up/" : "/down/") + i;
            answers.add(pool.submit(() -> body(request(path))));
        }
        for (int i = 0; i < answers.size(); i++) {
            String answer = answers.get(i).get();
            // An up answer repeats the mapped prefix, e.g. i=2 gives "backend saw /up/up/2"; a
            // down answer names the full failed URL, e.g. i=3 gives ".../down/down/3.".
            assertTrue(answer, answer.contains(i % 2 == 0 ? "backend saw /up/up/" + i
                    : "backend server at " + down + "/down/down/" + i + "."));
        }
        // Reached only when every answer matched.
        pool.shutdown();
    }

    @Test
    public void unloadableResolverClassFallsBackToDefault() throws Exception {
        // The class cannot be loaded, so the mapping is ignored and /mapped/x goes to
        // /default/mapped/x.
        startGateway("target_uri", backendUrl + "/default",
                "target_resolver_class", "com.zaldetra.controlm.gateway.NoSuchResolver",
                "target_uri_mapping", "/mapped " + backendUrl + "/other");
        assertEquals("backend saw /default/mapped/x", body(request("/mapped/x")));
    }

    @Test
    public void otherIncomingPortIsForbiddenUnlessLimitIsInvalid() throws Exception {
        // Tomcat listens on its own chosen port, not 1025, so the request is refused with 403.
        startGateway("target_uri", backendUrl, "allowed_incoming_port", "1025");
        HttpURLConnection blocked = request("/x");
        assertEquals(403, blocked.getResponseCode());
        assertTrue(body(blocked).contains("Request cannot be served on specified port"));
        // Both values are expected to disable the limit, letting the request through.
        for (String invalid : new String[] {"80", "any"}) {
            startGateway("target_uri", backendUrl, "allowed_incoming_port", invalid);
            assertEquals(200, request("/x").getResponseCode());
        }
    }

    @Test
    public void targetDownAnswersJsonErrors() throws Exception {
        String down = closedPortUrl();
        startGateway("target_uri", down, "no_response_message", "Start it first.");
        HttpURLConnection refused = request("/x");
        assertEquals(502, refused.getResponseCode());
        String port = down.substring(down.lastIndexOf(':') + 1);
        // The configured message follows the built-in one before the JSON closes.
        assertTrue(body(refused).endsWith("No listener found at port: " + port + ". Start it first.\"}]}"));

        // The .invalid top-level name never resolves, which forces the unknown-host error.
        startGateway("target_uri", "http://no-such-host.invalid:8090");
        HttpURLConnection unknown = request("/x");
        assertEquals(502, unknown.getResponseCode());
        assertTrue(body(unknown).contains("no-such-host.invalid is an unknown host"));
    }

    @Test
    public void missingTargetUriAnswers404() throws Exception {
        // No target_uri at all; the 404 message names the context path.
        startGateway();
        HttpURLConnection conn = request("/x");
        assertEquals(404, conn.getResponseCode());
        assertTrue(body(conn).contains("Context parameter target-uri is not defined at /gw"));
    }

    @Test
    public void nonNumericMaxConnectionsStillProxies() throws Exception {
        // A non-numeric limit must not stop the gateway from proxying.
        startGateway("target_uri", backendUrl, "max-connections", "many");
        assertEquals("backend saw /x", body(request("/x")));
    }

    @Test
    public void watchdogStartsTargetUnlessDesiredDown() throws Exception {
        script("start.sh");
        // Start and stop share one script, so the recorded "start" shows which action ran first on
        // a down target.
        startGateway("target_uri", closedPortUrl(), "start_script", "start.sh", "stop_script", "start.sh");
        assertEquals("start", waitForRun(ran("start.sh")));
        assertTrue(ran("start.sh").delete());

        // With this marker under EM_HOME, the watchdog must not start the target.
        File marker = new File(tmp.getRoot(), "etc/emweb/gw_desiredDown");
        assertTrue(marker.getParentFile().mkdirs() && marker.createNewFile());
        startGateway("target_uri", closedPortUrl(), "start_script", "start.sh", "stop_script", "start.sh");
        // A negative check can only wait a fixed time before asserting nothing ran.
        Thread.sleep(3000);
        assertFalse(ran("start.sh").exists());
    }

    @Test
    public void severalWatchdogsPairScriptsWithTargets() throws Exception {
        script("s0.sh");
        script("s1.sh");
        // Script 0 watches the down target_uri, script 1 the mapped target, which is up.
        startGateway("target_uri", closedPortUrl(), "start_script", "s0.sh,s1.sh",
                "target_uri_mapping", "/m " + backendUrl + "/up");
        assertEquals("start", waitForRun(ran("s0.sh")));
        assertTrue(watchdog(backendUrl + "/up").isDaemon());
        Thread.sleep(2000);
        // s1.sh's target is up, so its script is not expected to run within two seconds.
        assertFalse(ran("s1.sh").exists());

        String target = closedPortUrl() + "/mismatched";
        // Two start scripts against one stop script is expected to create no watchdog for the
        // target.
        startGateway("target_uri", target, "start_script", "s0.sh,s1.sh", "stop_script", "s0.sh");
        assertNull(watchdog(target));
    }

    @Test
    public void severalScriptsWithoutMappingAllWatchTargetUri() throws Exception {
        script("s0.sh");
        script("s1.sh");
        // Without a mapping, both scripts watch target_uri and both run start.
        startGateway("target_uri", closedPortUrl(), "start_script", "s0.sh,s1.sh");
        assertEquals(502, request("/x").getResponseCode());
        assertEquals("start", waitForRun(ran("s0.sh")));
        assertEquals("start", waitForRun(ran("s1.sh")));
    }

    @Test
    public void undeployEndsWatchdog() throws Exception {
        script("start.sh");
        String target = closedPortUrl() + "/undeploy";
        startGateway("target_uri", target, "start_script", "start.sh");
        // A recorded run proves the watchdog thread is alive before the gateway stops.
        waitForRun(ran("start.sh"));
        Thread watchdog = watchdog(target);
        stopGateway();
        // The timeout keeps the test from hanging; if the thread still runs, isAlive fails the
        // test.
        watchdog.join(15000);
        assertFalse(watchdog.isAlive());
    }
}
