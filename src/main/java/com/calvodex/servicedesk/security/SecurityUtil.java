/*
 * Holds one stateless shared instance whose method strips characters from a host value with a
 * single regular expression.
 */
package com.calvodex.servicedesk.security;

/**
 * Cleans values taken from requests before they are put into URLs or commands.
 */
public class SecurityUtil {

    private static final SecurityUtil INSTANCE = new SecurityUtil();

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps only what a host name may hold (letters, digits, '.', '-'), so a host cannot carry a
     * path, a query, credentials or a second URL.
     */
    public String removeURLCharacters(String host) {
        return host == null ? null : host.replaceAll("[^A-Za-z0-9.\\-]", "");
    }
}
