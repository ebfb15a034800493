/*
 * Stand-in for the analytics server (the cloud analytics service or the on-premise APlus server),
 * which we cannot have. An HTTPS server with a self-signed key for localhost that it makes at start
 * (keytool), keeping its state in memory: the users who were given an auth token, their workspaces
 * and the rows uploaded into each table. Every answer is computed from that state, as key=value
 * lines (java.util.Properties format). Start: java -cp target/classes standin.AnalyticsServer <port>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AnalyticsServer {

    /** The build this server reports; single sign-on needs 5060 or later. */
    static final int BUILD = 5100;

    private final Map<String, String> emailByToken = new HashMap<>();
    private final Set<String> users = new LinkedHashSet<>();
    private final Map<String, Workspace> workspaces = new LinkedHashMap<>();
    private final long rowsAllowed;
    private final SecureRandom random = new SecureRandom();
    private int nextWorkspaceId = 1;

    private static final class Workspace {
        final String id;
        final String name;
        final String owner;
        final Map<String, Set<String>> tables = new LinkedHashMap<>();

        Workspace(String id, String name, String owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
        }

        long rows() {
            return tables.values().stream().mapToLong(Set::size).sum();
        }
    }

    private AnalyticsServer(long rowsAllowed) {
        this.rowsAllowed = rowsAllowed;
    }

    public static void main(String[] args) throws Exception {
        String port = args.length > 0 ? args[0] : System.getProperty("analytics.port");
        if (port == null) {
            System.err.println("Usage: java standin.AnalyticsServer <port>   (or -Danalytics.port=<port>)");
            System.exit(2);
        }
        AnalyticsServer state = new AnalyticsServer(Long.getLong("analytics.rowsAllowed", 100000L));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(port)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext("/", state::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stand-in analytics server listening on https://localhost:" + port);
    }

    /** Makes a new RSA key with a self-signed certificate for localhost, valid for 30 days. */
    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("standin-analytics", ".p12");
        store.delete();
        store.deleteOnExit();
        char[] password = Long.toHexString(new SecureRandom().nextLong()).toCharArray();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(password))
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> answer = new LinkedHashMap<>();
        int status;
        synchronized (this) {
            if (path.equals("/")) {
                answer.put("status", "running");
                answer.put("build", String.valueOf(BUILD));
                answer.put("workspaces", String.valueOf(workspaces.size()));
                answer.put("users", String.valueOf(users.size()));
                status = 200;
            } else if (path.equals("/ZROPUtility")) {
                status = zropUtility(exchange, query, answer);
            } else if (path.equals("/iam/token") && method.equals("POST")) {
                status = issueToken(query.get("email"), answer);
            } else if (path.startsWith("/api/")) {
                String email = authenticate(exchange);
                if (email == null) {
                    answer.put("message", "invalid email id or auth token");
                    status = 401;
                } else {
                    status = api(exchange, path, method, email, query, body, answer);
                }
            } else {
                answer.put("message", "no such resource: " + path);
                status = 404;
            }
        }
        System.out.println(method + " " + path + " -> " + status);
        StringBuilder text = new StringBuilder();
        answer.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private int zropUtility(HttpExchange exchange, Map<String, String> query, Map<String, String> answer) {
        if (!"getIAMURL".equals(query.get("ZROP_ACTION"))) {
            answer.put("message", "unknown ZROP_ACTION");
            return 400;
        }
        answer.put("message", "https://" + exchange.getRequestHeaders().getFirst("Host") + "/iam");
        return 200;
    }

    /** Stands in for a user generating an auth token in the server's web client. */
    private int issueToken(String email, Map<String, String> answer) {
        if (email == null || !email.contains("@")) {
            answer.put("message", "an email id is needed");
            return 400;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        emailByToken.put(token.toString(), email);
        users.add(email);
        answer.put("email", email);
        answer.put("token", token.toString());
        return 200;
    }

    /** The user of the request's X-User-Email and auth token, when the token was issued to that user. */
    private String authenticate(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String email = exchange.getRequestHeaders().getFirst("X-User-Email");
        if (authorization == null || !authorization.startsWith("Bearer ") || email == null) {
            return null;
        }
        String owner = emailByToken.get(authorization.substring("Bearer ".length()).trim());
        return email.equalsIgnoreCase(owner) ? owner : null;
    }

    private int api(HttpExchange exchange, String path, String method, String email, Map<String, String> query,
            byte[] body, Map<String, String> answer) {
        if (path.equals("/api/account") && method.equals("GET")) {
            answer.put("email", email);
            answer.put("plan", rowsAllowed >= 1000000L ? "Professional" : "Standard");
            answer.put("build", String.valueOf(BUILD));
            answer.put("rowsAllowed", String.valueOf(rowsAllowed));
            answer.put("rowsUsed", String.valueOf(rowsUsed(email)));
            answer.put("users", String.join(",", users));
            return 200;
        }
        if (path.equals("/api/workspaces") && method.equals("GET")) {
            Workspace workspace = workspaces.get(String.valueOf(query.get("name")).toLowerCase());
            answer.put("exists", String.valueOf(workspace != null));
            if (workspace != null) {
                answer.put("id", workspace.id);
                answer.put("owner", workspace.owner);
                answer.put("rows", String.valueOf(workspace.rows()));
            }
            return 200;
        }
        if (path.equals("/api/upload") && method.equals("POST")) {
            return upload(exchange, email, body, answer);
        }
        answer.put("message", "no such resource: " + method + " " + path);
        return 404;
    }

    /**
     * Rows of a CSV body (its first line naming the columns) into a table of the workspace, which is
     * made on the first upload. TRUNCATEADD replaces the table's rows; UPDATEADD adds the rows the
     * table does not hold yet. Past the plan's row limit nothing is taken.
     */
    private int upload(HttpExchange exchange, String email, byte[] body, Map<String, String> answer) {
        String name = exchange.getRequestHeaders().getFirst("X-Workspace");
        String table = exchange.getRequestHeaders().getFirst("X-Table");
        String importType = exchange.getRequestHeaders().getFirst("X-Import-Type");
        if (name == null || table == null || !("TRUNCATEADD".equals(importType) || "UPDATEADD".equals(importType))) {
            answer.put("message", "X-Workspace, X-Table and X-Import-Type (TRUNCATEADD or UPDATEADD) are needed");
            return 400;
        }
        Workspace workspace = workspaces.get(name.toLowerCase());
        if (workspace != null && !workspace.owner.equalsIgnoreCase(email)) {
            answer.put("message", "workspace " + name + " belongs to another user");
            return 403;
        }
        // records end at line breaks outside quotes; the first one names the columns
        Set<String> rows = new LinkedHashSet<>();
        StringBuilder record = new StringBuilder();
        boolean quoted = false;
        boolean header = true;
        for (char c : (new String(body, StandardCharsets.UTF_8) + "\n").toCharArray()) {
            quoted ^= c == '"';
            if (quoted || (c != '\n' && c != '\r')) {
                record.append(c);
            } else if (record.length() > 0) {
                if (!header) {
                    rows.add(record.toString());
                }
                header = false;
                record.setLength(0);
            }
        }
        Set<String> current = workspace == null ? new LinkedHashSet<>() : workspace.tables.getOrDefault(table, new LinkedHashSet<>());
        Set<String> result = new LinkedHashSet<>("TRUNCATEADD".equals(importType) ? Set.of() : current);
        result.addAll(rows);
        long after = rowsUsed(email) - current.size() + result.size();
        if (after > rowsAllowed) {
            answer.put("errorcode", "6001");
            answer.put("message", "the plan allows " + rowsAllowed + " rows; this upload would make " + after);
            return 400;
        }
        if (workspace == null) {
            workspace = new Workspace(String.valueOf(1000 + nextWorkspaceId++), name, email);
            workspaces.put(name.toLowerCase(), workspace);
        }
        workspace.tables.put(table, result);
        answer.put("workspaceId", workspace.id);
        answer.put("rows", String.valueOf(result.size()));
        answer.put("added", String.valueOf(result.size() - ("TRUNCATEADD".equals(importType) ? 0 : current.size())));
        return 200;
    }

    private long rowsUsed(String email) {
        return workspaces.values().stream().filter(w -> w.owner.equalsIgnoreCase(email)).mapToLong(Workspace::rows).sum();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
