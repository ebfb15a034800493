/*
 * enableSSL puts the analytics server's chain into the module's trust store, and sendRequest uses
 * an SSL context from that same store for every HTTPS call. A request to a server whose chain is
 * not in that store therefore fails its handshake. Host and port for enableSSL come from the URL
 * helpers, which share getAuthority.
 */
package com.calvodex.zrmeinteg.common;

import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * URL parts and the requests made to the analytics server. The server answers with key=value
 * lines; an answer with an error status becomes a ServerException carrying the server's message.
 */
public class IntegCommonUtil {

    private static final IntegCommonUtil INSTANCE = new IntegCommonUtil();
    /**
     * Used for both the connect and the read wait, in milliseconds.
     */
    private static final int TIMEOUT = 15000;

    public static IntegCommonUtil getInstance() {
        return INSTANCE;
    }

    /** The host of "scheme://host:port/path" or of "host:port". */
    public String getHostNameFromURL(String url) {
        String authority = getAuthority(url);
        int colon = authority.lastIndexOf(':');
        // The last colon splits host from port, so u@srv:8443 gives srv, and srv alone gives srv.
        return colon < 0 ? authority : authority.substring(0, colon);
    }

    /** The port of the URL; without one, 80 for http and 443 otherwise. */
    public int getPortFromURL(String url) {
        String authority = getAuthority(url);
        int colon = authority.lastIndexOf(':');
        if (colon >= 0) {
            return Integer.parseInt(authority.substring(colon + 1));
        }
        return url.toLowerCase().startsWith("http://") ? 80 : 443;
    }

    private String getAuthority(String url) {
        int start = url.indexOf("://");
        String rest = start < 0 ? url : url.substring(start + 3);
        int end = rest.length();
        // The authority ends at the first of /, ? or #, so srv:8443?x yields srv:8443.
        for (char c : new char[]{'/', '?', '#'}) {
            int index = rest.indexOf(c);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        String authority = rest.substring(0, end);
        // Drops any user part before the last @; with no @, lastIndexOf gives -1 and the whole
        // authority is kept.
        return authority.substring(authority.lastIndexOf('@') + 1);
    }

    /** Trusts the chain of the server at the URL in the integration's own trust store. */
    public void enableSSL(String url) throws Exception {
        PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(ZRMEHandlerConstant.MODULENAME, getHostNameFromURL(url), getPortFromURL(url), true, null);
    }

    /**
     * A GET of the path on the server at host:port over HTTPS. A refused answer is error 6001, a
     * certificate or host name that is not trusted 6013, and a server out of reach 6002.
     */
    public Properties requestFromServer(String host, int port, String path) throws IntegrationException {
        try {
            return sendRequest("https://" + host + ":" + port, path, null, null);
        } catch (ServerException se) {
            ZRLogger.log(Level.INFO, "The analytics server refused " + path, se);
            throw new IntegrationException(IntegrationException.ERRORCODE_6001);
        } catch (SSLException ssle) {
            ZRLogger.log(Level.INFO, "The analytics server's certificate is not trusted", ssle);
            throw new IntegrationException(IntegrationException.ERRORCODE_6013);
        } catch (IOException ioe) {
            ZRLogger.log(Level.INFO, "The analytics server cannot be reached", ioe);
            throw new IntegrationException(IntegrationException.ERRORCODE_6002);
        }
    }

    /**
     * One GET from the server: the user's e-mail and auth token go in the X-User-Email and
     * Authorization headers when given, and the answer's lines are returned.
     */
    public Properties sendRequest(String serverURL, String pathAndQuery, String emailID, String atKey) throws IOException, ServerException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverURL + pathAndQuery).openConnection();
        try {
            // Only HTTPS connections get the module's socket factory; plain HTTP is sent without
            // it.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(PKIXPathUtil.getInstance().getSSLContext(ZRMEHandlerConstant.MODULENAME).getSocketFactory());
            }
        } catch (IOException ioe) {
            // An IOException from the trust store passes through unchanged; any other failure
            // there is wrapped, so callers see only IOException.
            throw ioe;
        } catch (Exception e) {
            throw new IOException("The trust store of " + ZRMEHandlerConstant.MODULENAME + " cannot be read", e);
        }
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // Sent only when both e-mail and token are given; one alone sends neither header.
        if (emailID != null && atKey != null) {
            connection.setRequestProperty("X-User-Email", emailID);
            connection.setRequestProperty("Authorization", "Bearer " + atKey);
        }
        try {
            int status = connection.getResponseCode();
            Properties props = new Properties();
            // Error answers are read from the error stream; when there is none, an empty stream
            // gives empty Properties, so the message falls back to an empty string.
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                props.load(in == null ? new ByteArrayInputStream(new byte[0]) : in);
            }
            if (status >= 400) {
                throw new ServerException("HTTP " + status + ": " + props.getProperty("message", ""));
            }
            return props;
        } finally {
            // Also runs when the status or body cannot be read.
            connection.disconnect();
        }
    }
}
