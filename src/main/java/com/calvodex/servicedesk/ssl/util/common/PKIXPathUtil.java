/*
 * Keeps one PKCS12 trust store file per module and uses it for that module's TLS connections. The
 * add method reads the chain a server presents, replaces that server's entries in the module's
 * store, writes the file and can then test a connection through it. getSSLContext builds a context
 * from the file, and exportCertificates writes the file's certificates as PEM. Whether the file
 * exists is the only mark of a configured module. The writing methods are synchronized on the
 * shared instance; the reading methods are not.
 */
package com.calvodex.servicedesk.ssl.util.common;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Custom trust stores, one per module, for servers whose certificates no public authority signed:
 * the certificate chain a server presents is taken into the module's store, and the module's
 * connections then trust what that store holds. Stores live under the server home's
 * custom_truststore folder.
 */
public class PKIXPathUtil {

    private static final Logger LOGGER = Logger.getLogger(PKIXPathUtil.class.getName());
    private static final PKIXPathUtil INSTANCE = new PKIXPathUtil();
    /**
     * Every module's store is written and loaded with this same password.
     */
    private static final char[] STORE_PASSWORD = "truststore".toCharArray();
    /**
     * In milliseconds; used for the TCP connect, the handshake reads and the validation
     * connection.
     */
    private static final int TIMEOUT = 15000;

    public static PKIXPathUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the chain the server at host:port presents into the module's store, replacing what
     * the store held for that server. With validate, a second connection through the store must
     * then succeed, host name check included; otherwise an exception is thrown.
     */
    public synchronized void addorUpdateCustomTrustStoreForModule(String module, String host, int port, boolean validate, JSONObject auditInfo) throws Exception {
        // The chain is read before the store is touched, so a server that cannot be reached leaves
        // the store file as it was.
        X509Certificate[] chain = fetchChain(host, port);
        KeyStore store = loadStore(module);
        // Aliases are host:port-index with the host lower-cased. Mail.Example.com on port 993
        // gives mail.example.com:993-0, -1 and so on, so the same server written in any letter
        // case replaces only its own entries.
        String prefix = host.toLowerCase() + ":" + port + "-";
        // Collections.list copies the aliases first, so deleting entries does not disturb the
        // walk.
        for (String alias : Collections.list(store.aliases())) {
            if (alias.startsWith(prefix)) {
                store.deleteEntry(alias);
            }
        }
        // Index 0 is the first certificate the server presented, followed by the rest in order. A
        // new chain shorter than the old one leaves no stale indexes, because all the old entries
        // were deleted above.
        for (int i = 0; i < chain.length; i++) {
            store.setCertificateEntry(prefix + i, chain[i]);
        }
        File file = getStoreFile(module);
        // Creates custom_truststore on first use. The file is rewritten whole and keeps the other
        // servers' entries that loadStore read.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, STORE_PASSWORD);
        }
        LOGGER.log(Level.INFO, "Custom trust store of {0}: {1} certificate(s) of {2}:{3} added; by {4}", new Object[]{module, chain.length, host, String.valueOf(port), auditInfo});
        // Validation runs after the file is written, so when it throws, the new entries stay
        // stored.
        if (validate) {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https", host, port, "/").openConnection();
            // The connection uses the context built from the store just written, so the test uses
            // the saved certificates. HttpsURLConnection also checks the host name against the
            // certificate.
            connection.setSSLSocketFactory(getSSLContext(module).getSocketFactory());
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try {
                // Any HTTP status counts as success; only a TLS, host name or network failure
                // throws.
                connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        }
    }

    public boolean isCustomTrustStoreConfigured(String module) {
        return getStoreFile(module).exists();
    }

    public synchronized void removeCustomTrustStore(String module, Long helpdeskId, JSONObject auditInfo) {
        File file = getStoreFile(module);
        // delete runs only when the file exists, and the log line only when the file was removed.
        // Afterwards getSSLContext falls back to the default context.
        if (file.exists() && file.delete()) {
            LOGGER.log(Level.INFO, "Custom trust store of {0} removed in helpdesk {1}; by {2}", new Object[]{module, helpdeskId, auditInfo});
        }
    }

    /** Trusts what the module's store holds, or, with no store, what the JVM trusts. */
    public SSLContext getSSLContext(String module) throws Exception {
        if (!isCustomTrustStoreConfigured(module)) {
            // With no store, the JVM's default context is returned, so the module's connections
            // behave as they would without this class.
            return SSLContext.getDefault();
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The file is loaded again on every call, so a store changed by the add method takes
        // effect in the next context built.
        tmf.init(loadStore(module));
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers and default randomness are given, so the context changes only which
        // servers are trusted.
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    /** Writes the module's certificates as PEM, for tools that take a CA file; false with no store. */
    public boolean exportCertificates(String module, File pemFile) throws Exception {
        if (!isCustomTrustStoreConfigured(module)) {
            return false;
        }
        KeyStore store = loadStore(module);
        StringBuilder pem = new StringBuilder();
        for (String alias : Collections.list(store.aliases())) {
            // Each DER-encoded certificate is written as base64 in 64-character lines between
            // BEGIN and END markers, one block per alias, in the order the store lists its
            // aliases.
            pem.append("-----BEGIN CERTIFICATE-----\n")
                    .append(Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(store.getCertificate(alias).getEncoded()))
                    .append("\n-----END CERTIFICATE-----\n");
        }
        // Files.writeString uses UTF-8 and replaces any existing file.
        pemFile.getParentFile().mkdirs();
        java.nio.file.Files.writeString(pemFile.toPath(), pem);
        return true;
    }

    private File getStoreFile(String module) {
        // The module name becomes the file name: module mail gives custom_truststore/mail.p12
        // under the root directory.
        return new File(SDDataManager.getInstance().getRootDir() + File.separator + "custom_truststore", module + ".p12");
    }

    private KeyStore loadStore(String module) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        File file = getStoreFile(module);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, STORE_PASSWORD);
            }
        } else {
            // Loading from null makes an empty store, so the first add for a module starts from
            // nothing.
            store.load(null, STORE_PASSWORD);
        }
        return store;
    }

    /** The chain as the server presents it, read in a handshake that trusts any chain. */
    private X509Certificate[] fetchChain(String host, int port) throws Exception {
        // A one-slot array lets the anonymous trust manager hand the chain out of its callback.
        final X509Certificate[][] presented = new X509Certificate[1][];
        TrustManager recorder = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                throw new UnsupportedOperationException();
            }

            // Records the chain and does not throw, so the handshake completes and the chain can
            // be read even when no public authority signed it.
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                presented[0] = chain;
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{recorder}, null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            // The handshake is the only exchange; try-with-resources closes the socket right after
            // it.
            socket.startHandshake();
        }
        // A missing or empty record after the handshake becomes an exception rather than an empty
        // set of entries.
        if (presented[0] == null || presented[0].length == 0) {
            throw new Exception("No certificate chain was presented by " + host + ":" + port);
        }
        return presented[0];
    }
}
