/*
 * Loads the ApplicationResources bundle for a locale when an instance is built and formats its
 * messages. getDefaultLocaleResourceBundle builds a new instance on each call and relies on
 * ResourceBundle's own caching.
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import javax.servlet.http.HttpServletRequest;

/**
 * The product's messages (ApplicationResources on the class path) in the request's language, or in
 * the default one; arguments fill the {0}, {1}... of a message.
 */
public class SDResourceBundle {

    private static final String BUNDLE = "ApplicationResources";

    private final ResourceBundle bundle;

    public SDResourceBundle(HttpServletRequest request) {
        this(request.getLocale());
    }

    private SDResourceBundle(Locale locale) {
        bundle = ResourceBundle.getBundle(BUNDLE, locale);
    }

    public static SDResourceBundle getDefaultLocaleResourceBundle() {
        return new SDResourceBundle(Locale.getDefault());
    }

    public String getString(String key) {
        // A missing key throws MissingResourceException rather than returning null.
        return bundle.getString(key);
    }

    public String getString(String key, Object[] args) {
        // MessageFormat treats single quotes as escapes, so a message containing don't loses its
        // quote unless the quote is written twice.
        return MessageFormat.format(bundle.getString(key), args);
    }
}
