// CommonSSLProtocolSocketFactory makes TLS sockets whose keys and trust come from a keystore.
// A TLS server on this machine requires a client certificate; both sides use a keystore made here.
import com.calvodex.servicedesk.ssl.util.common.CommonSSLProtocolSocketFactory;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import javax.net.ssl.*;

Path dir = Files.createTempDirectory("sd-ssl");
String keystore = dir.resolve("sd.p12").toString();
new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
        "-alias", "sd", "-keyalg", "RSA", "-dname", "CN=localhost, O=Service Desk", "-keystore", keystore,
        "-storepass", "changeit").inheritIO().start().waitFor();

KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
try (var in = Files.newInputStream(Path.of(keystore))) { ks.load(in, "changeit".toCharArray()); }
KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
kmf.init(ks, "changeit".toCharArray());
TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
tmf.init(ks);
SSLContext serverContext = SSLContext.getInstance("TLS");
serverContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().
        createServerSocket(0, 1, InetAddress.getByName("localhost"));
server.setNeedClientAuth(true);
Thread serverThread = new Thread(() -> {
    try (SSLSocket client = (SSLSocket) server.accept()) {
        client.startHandshake();
        System.out.println("server: client certificate " + client.getSession().getPeerPrincipal());
        client.getOutputStream().write(1);
    } catch (Exception e) {
        System.out.println("server: " + e);
    }
});
serverThread.start();

CommonSSLProtocolSocketFactory factory = new CommonSSLProtocolSocketFactory(keystore, "changeit");
try (SSLSocket socket = (SSLSocket) factory.createSocket("localhost", server.getLocalPort())) {
    socket.getInputStream().read();
    SSLSession session = socket.getSession();
    System.out.println("client: handshake with " + session.getPeerPrincipal() + " (" + session.getProtocol() + ", " +
            session.getCipherSuite() + ")");
}
serverThread.join();
server.close();
/exit
