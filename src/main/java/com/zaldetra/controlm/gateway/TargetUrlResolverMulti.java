package com.zaldetra.controlm.gateway;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TargetUrlResolverMulti extends TargetUrlResolverDefault {

    private static final Logger logger = Logger.getLogger(HttpServletRequest.class.getName());

    /**
     * target_uri_mapping is a comma-separated list of "<pattern> <URL>" entries, each trimmed and
     * split on a single space. The first entry whose context path plus pattern occurs in the
     * request URL wins. With no mapping or no match, target_uri is used.
     */
    @Override
    public String getTargetUriParam(HttpServletRequest request) {
        String mapping = request.getSession().getServletContext().getInitParameter("target_uri_mapping");
        if (mapping == null){
                    return super.getTargetUriParam(request);
        }
        String path = null;
        try {
            path = request.getServletContext().getContextPath();
        } catch (Error e){
            path = request.getContextPath();
        }
        String[] pairs = mapping.split(",");
        for (String pair : pairs) {
            String[] entry = pair.trim().split(" ");
            if (entry.length != 2) {
                logger.log(Level.SEVERE, "target_uri_mapping parameter of servlet context have a wrong textual part: " + pair + ", should be like '<pattern>|<URL>'");
            } else {
                if (request.getRequestURL().toString().contains(path + entry[0])) {
                    return entry[1];
                }
            }
        }
        return super.getTargetUriParam(request);
    }

    // returns the target URLs of all mappings, or null when there is no mapping
    public static String[] getTargetsFromMappingString(String target_uri_mapping) {
            if (target_uri_mapping == null)
                return null;
            String[] pairs = target_uri_mapping.split(",");
            ArrayList<String> list = new ArrayList<String>();
            for (String pair : pairs) {
                String[] entry = pair.trim().split(" ");
                // a malformed entry keeps its position without a target
                list.add(entry.length == 2 ? entry[1] : null);
            }
            return list.toArray(new String[list.size()]);
    }
}
