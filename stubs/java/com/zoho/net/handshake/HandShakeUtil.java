/*
 * Stand-in for the maker's server hand-shake (com.zoho.net.handshake), which no registry serves: tells
 * whether the web server's port on this machine (system property webserver.port, loaded from
 * conf/system_properties.conf by Starter.loadSystemProperties()) accepts connections.
 */
package com.zoho.net.handshake;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HandShakeUtil {

    public static boolean isServerListening() {
        String port = System.getProperty("webserver.port");
        if (port == null) {
            throw new IllegalStateException("webserver.port is not set in conf/system_properties.conf");
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", Integer.parseInt(port.trim())), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
