/*
 * Checks the SSL context of CommonSSLProtocolSocketFactory for key and trust handling. The JDK's
 * keytool makes a PKCS12 key store with a self-signed key and a trust store holding only its
 * certificate. A server from the key-store factory demands client certificates; a client with the
 * same key store completes the handshake, while one built on the trust store is refused. A wrong
 * store password fails when the factory is constructed.
 */
package com.calvodex.servicedesk.ssl.util.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonSSLProtocolSocketFactoryTest {

    private static void keytool(String... args) throws Exception {
        // Runs keytool from the running JDK's java.home rather than from PATH, gives every call
        // the same store password, and fails the test on a nonzero exit code.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        cmd.addAll(List.of("-storepass", "changeit"));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    @Test
    void handshakeSucceedsWithKeystoreAndFailsWithoutClientKeyOrWithWrongPassword(@TempDir Path dir) throws Exception {
        String keys = dir.resolve("keys.p12").toString(), trust = dir.resolve("trust.p12").toString();
        String cer = dir.resolve("sd.cer").toString();
        keytool("-genkeypair", "-alias", "sd", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keys);
        keytool("-exportcert", "-alias", "sd", "-file", cer, "-keystore", keys);
        // trust.p12 gets only the exported certificate, so a factory built on it has no private
        // key to present.
        keytool("-importcert", "-noprompt", "-alias", "sd", "-file", cer, "-keystore", trust);

        SSLServerSocket server = (SSLServerSocket) new CommonSSLProtocolSocketFactory(keys, "changeit").getSSLContext()
                .getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("localhost"));
        server.setNeedClientAuth(true);
        // Accepts exactly two connections and writes one byte to each; the second client cannot
        // complete the handshake, so its write throws and is ignored.
        new Thread(() -> {
            for (int i = 0; i < 2; i++) {
                try (Socket client = server.accept()) {
                    client.getOutputStream().write(1);
                } catch (IOException e) {
                    // the client without a key is refused
                }
            }
        }).start();
        CommonSSLProtocolSocketFactory keyed = new CommonSSLProtocolSocketFactory(keys, "changeit");
        CommonSSLProtocolSocketFactory keyless = new CommonSSLProtocolSocketFactory(trust, "changeit");
        // Listing server in the try closes it when the block ends.
        try (server; SSLSocket socket = (SSLSocket) keyed.createSocket("localhost", server.getLocalPort())) {
            assertEquals(1, socket.getInputStream().read());
            // The server presents the same self-signed key, so its subject reads CN=localhost.
            assertEquals("CN=localhost", socket.getSession().getPeerPrincipal().getName());
            Socket refused = keyless.createSocket("localhost", server.getLocalPort());
            // The handshake starts on the first read, so the refusal shows up there as
            // SSLHandshakeException rather than in createSocket.
            assertThrows(SSLHandshakeException.class, () -> refused.getInputStream().read());
            refused.close();
        }
        assertThrows(IOException.class, () -> new CommonSSLProtocolSocketFactory(keys, "wrong"));
    }
}
