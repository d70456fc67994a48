/*
 * A watchdog that probes a target URL over HTTP about every 10 seconds. When the target does not
 * answer with 200 or 400, it runs the start script with the argument "start", unless a marker file
 * named after the application context exists. EMGateway creates one per script and runs it on a
 * daemon thread. All instances share the static applicationStillDeployed flag, which
 * EMGateway.destroy clears to end their loops. A start blocks the loop until the script's output
 * stream ends and the process exits.
 */
package com.zaldetra.controlm.gateway;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.FileSystems;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mitre.dsmiley.httpproxy.ProxyServlet;

public class KeepProxyTargetAlive implements Runnable{

    private String targetUrl;
    private String startingScriptFullName;
    private String stoppingScriptFullName;
    private String appContext;

    public static void setApplicationStillDeployed(boolean applicationStillDeployed) {
        // Called by EMGateway.destroy with false, which ends the loop of every instance at once.
        KeepProxyTargetAlive.applicationStillDeployed = applicationStillDeployed;
    }

    /**
     * Volatile, so watchdog threads see the write made by destroy on another thread without
     * locking.
     */
    private static volatile boolean applicationStillDeployed = true;
    private static final Logger logger = Logger
            .getLogger(ProxyServlet.class.getName());

    public KeepProxyTargetAlive(String targetUrl, String startingScriptFullName, String stoppingScriptFullName, String appContext) {
        this.targetUrl = targetUrl;
        this.startingScriptFullName = startingScriptFullName;
        this.stoppingScriptFullName = stoppingScriptFullName;
        this.appContext = appContext;
    }

    @Override
    public void run() {
        logger.log(Level.INFO,
                "Keeping proxy target " + targetUrl + " thread, started");
        // The marker path is EM_HOME/emweb/<context>_desiredDown on Windows and
        // EM_HOME/etc/emweb/<context>_desiredDown elsewhere. For example, "/opt/em" and "app" give
        // "/opt/em/etc/emweb/app_desiredDown". Without EM_HOME, concatenation puts "null" at the
        // start, giving a path relative to the working directory.
        String emHome = System.getProperty("EM_HOME");
        File desiredDown;
        if(System.getProperty("os.name").toLowerCase().contains("win")){
            logger.log(Level.INFO, "Windows OS detected");
            desiredDown = new File(emHome + File.separator + "emweb"
                    + File.separator + appContext + "_desiredDown");
        }else{
            logger.log(Level.INFO, "Linux OS detected");
            desiredDown = new File(emHome + File.separator + "etc"
                    + File.separator +"emweb"
                    + File.separator + appContext + "_desiredDown");
        }
        // The normalized path is only logged; the existence check uses desiredDown itself.
        String desiredDownPath = FileSystems.getDefault().getPath(desiredDown.getAbsolutePath()).normalize().toString();
        logger.log(Level.INFO, "Desired down path : " + desiredDownPath);
        // One round can take up to about 30 seconds: up to 10 seconds each for connect and read,
        // plus the sleep. An interrupt during the sleep is printed and the loop goes on, so only
        // the flag ends it.
        while (applicationStillDeployed) {
            if (!isTargetReachable()) {
                logger.log(Level.INFO, "emrestsrv is unreachable");
                // The marker is checked on every unreachable round, so creating it stops restarts
                // and deleting it re-enables them on the next round.
                if(!desiredDown.exists()) {
                    logger.log(Level.INFO, "The file " + desiredDownPath + " does not exist");
                    logger.log(Level.INFO, "starting emrestsrv");
                    startTarget();
                } else{
                    logger.log(Level.INFO, "emrestsrv is down and will not be started (file " + desiredDownPath + " exists)");
                }
            }
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void startTarget() {
        Process pr = null;
        try {
            // stderr is merged into stdout so that reading one stream drains all output and the
            // child cannot block on a full pipe.
            ProcessBuilder pb = new ProcessBuilder(startingScriptFullName, "start");
            pb.redirectErrorStream(true);

            logger.info("this is EM_HOME:"+pb.environment().get("EM_HOME"));
            logger.fine("all process env:"+pb.environment().toString());
            logger.fine("system env:"+System.getenv().toString());
            logger.fine("system props:"+System.getProperties().toString());


            // remove a trailing file separator from EM_HOME
            if (pb.environment() != null
                && pb.environment().get("EM_HOME") != null
                && pb.environment().get("EM_HOME").endsWith(File.separator)) {
                String emHome = pb.environment().get("EM_HOME");
                emHome = emHome.substring(0,emHome.length() - 1);
                logger.info(String.format("removing the last %s from EM_HOME. new EM_HOME=%s", File.separator, emHome));
                pb.environment().put("EM_HOME", emHome);
            }


            pr = pb.start();
            InputStream ins = pr.getInputStream();
            logger.info("Starting target process: " + startingScriptFullName);
            String processOutput = readWhileProcessIsUp(ins);
            int returnCode = pr.waitFor();
            logger.info("exit code is " + returnCode);
            logger.info("RestServer terminated output was " + processOutput);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to start proxy target ", e);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Failed to start proxy target " + targetUrl, e);
            e.printStackTrace();
        } finally {
            try{
                pr.destroy();
            }
            catch (Throwable t){

            }
        }
    }

    private void stopTarget() {
        Process pr = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(stoppingScriptFullName,"stop");
            pb.redirectErrorStream(true);
            pr = pb.start();
            InputStream ins = pr.getInputStream();
            logger.info("Stopping target process");
            String processOutput = readWhileProcessIsUp(ins);
            int returnCode = pr.waitFor();
            logger.info("exit code is " + returnCode);
            logger.info("RestServer Stopping output was " + processOutput);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to stop proxy target ", e);
        } catch (Throwable e){
            logger.log(Level.SEVERE, "Failed to stop proxy target " + targetUrl, e);
            e.printStackTrace();
        } finally {
            try{
                pr.destroy();
            }
            catch (Throwable t){

            }
        }
    }

    /**
     * Reads UTF-8 text in 1024-character chunks until end of stream, which comes when the process
     * closes its output, and returns everything accumulated.
     */
    String readWhileProcessIsUp(InputStream ins) throws IOException{
        final int bufferSize = 1024;
        final char[] buffer = new char[bufferSize];
        final StringBuilder out = new StringBuilder();
        Reader in = new InputStreamReader(ins, "UTF-8");
        for (;;) {
            int rsz = in.read(buffer, 0, buffer.length);
            if (rsz < 0)
                break;
            out.append(buffer, 0, rsz);
        }
        return out.toString();
    }

    /**
     * Issues a request with the default method to targetUrl; 200 or 400 count as reachable. Any
     * other status, such as 404 or 503, counts as down and can trigger a start. A refused
     * connection, a timeout or a malformed URL also returns false, and the connection is always
     * disconnected.
     */
    private boolean isTargetReachable() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(targetUrl);
            conn = (HttpURLConnection) url.openConnection();
            // A target that accepts but does not answer counts as down after one poll interval.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            int responseCode = conn.getResponseCode();

            if (responseCode == 200) {
                return true;
            } else if (responseCode == 400) {
                // the target answered with a bad request, so it is reachable
                logger.log(Level.SEVERE, "Received page not found from " + targetUrl + "/automation-api");
                return true;
            }
            return false;

        } catch (ConnectException e){
            logger.log(Level.INFO,"failed to connect to url " + targetUrl + ". " + e.getMessage() );
            return false;
        } catch (Throwable e){
           logger.log(Level.INFO,"",e);
            return false;
        }
        finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
