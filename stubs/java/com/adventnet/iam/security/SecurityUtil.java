/*
 * Stand-in for the maker's web security library (com.adventnet.iam.security), which no registry
 * serves: the path of a request inside the web application.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

    /** The servlet path and the path info of the request, without the context path and the query. */
    public static String getRequestPath(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        return pathInfo == null ? request.getServletPath() : request.getServletPath() + pathInfo;
    }
}
