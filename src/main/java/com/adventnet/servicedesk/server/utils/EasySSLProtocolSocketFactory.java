/*
 * Opens TLS client sockets through an SSLContext hook that subclasses can override. With the
 * default context, certificates are checked against the JVM's default trust store.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.IOException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Makes TLS client sockets from the context getSSLContext() gives: the JVM's default one here;
 * subclasses override it to supply their own key and trust managers.
 */
public class EasySSLProtocolSocketFactory {

    protected SSLContext getSSLContext() {
        try {
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public Socket createSocket(String host, int port) throws IOException {
        // The context is looked up on every call, so an override may return a different one each
        // time. The handshake starts on first I/O or on startHandshake, not here.
        return getSSLContext().getSocketFactory().createSocket(host, port);
    }
}
