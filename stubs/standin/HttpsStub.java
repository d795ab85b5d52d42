// Stand-in for the HTTPS services the app reaches by fixed host names and that can't be had here:
// radioid.net user lookup (CallsignLookup), the TG catalogue (TgNames), the on-air TGs (AirWatch),
// the masters status (Masters) and the updater's version.json (Updater). One server serves every
// host, routing by path; each answer comes from a file of the data folder, read again on each request.
//   users.txt     radioid.net /api/dmr/user/?id=..|callsign=..: a header line of field names, then one
//                 user a line, fields split by ';'; records are filtered by every query parameter
//                 that names a field (case-insensitive, '%' as wildcard), answered as {"count","results"}
//   talkgroups.json  tg-catalog.example /api/talkgroups          tgs.json  listen.tg-monitor.example /api/tgs
//   status.json   elrinor.systems /api/status                     version.json  downloads.updates.example /poc/latest/version.json
// Start:  java stubs/standin/HttpsStub.java PORT DATA_DIR KEYSTORE [PASSWORD]   e.g. 443 stubs/data /tmp/standin.p12
// A missing KEYSTORE is made first (PASSWORD defaults to changeit) with:
//   keytool -genkeypair -keystore /tmp/standin.p12 -storetype PKCS12 -storepass changeit -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext SAN=dns:radioid.net,dns:tg-catalog.example,dns:listen.tg-monitor.example,dns:elrinor.systems,dns:downloads.updates.example,dns:updates.example,dns:dmr-ids.example
// The app's JVM trusts it with -Djavax.net.ssl.trustStore=KEYSTORE -Djavax.net.ssl.trustStorePassword=PASSWORD
// and finds it with -Djdk.net.hosts.file=FILE holding a line "127.0.0.1 NAME" for each host above.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import static java.nio.charset.StandardCharsets.UTF_8;

public class HttpsStub implements Closeable {
    public static final String HOSTS = "radioid.net,tg-catalog.example,listen.tg-monitor.example,elrinor.systems,"
        + "downloads.updates.example,updates.example,dmr-ids.example";
    private static final Map<String, String> FILES = Map.of(
        "/api/talkgroups", "talkgroups.json",
        "/api/tgs", "tgs.json",
        "/api/status", "status.json",
        "/poc/latest/version.json", "version.json");
    private final HttpsServer server;
    private final Path data;

    public HttpsStub(int port, Path data, Path keystore, String password) throws Exception {
        this.data = data;
        if (!Files.exists(keystore)) keytool(keystore, password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(keystore.toFile(), password.toCharArray()), password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    private static void keytool(Path keystore, String password) throws Exception {
        String san = "SAN=dns:" + HOSTS.replace(",", ",dns:");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", password,
            "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=standin", "-ext", san).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
    }

    public void start() { server.start(); }

    public int port() { return server.getAddress().getPort(); }

    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), file = FILES.get(path);
        int code = 200;
        byte[] body;
        try {
            if (path.equals("/api/dmr/user/") || path.equals("/api/dmr/user")) body = users(ex.getRequestURI().getRawQuery());
            else if (file != null) body = Files.readAllBytes(data.resolve(file));
            else throw new NoSuchFileException(path);
        } catch (NoSuchFileException e) {
            code = 404;
            body = "{\"error\":\"not found\"}".getBytes(UTF_8);
        } catch (IllegalArgumentException e) {
            code = 400;
            body = "{\"error\":\"no search parameter\"}".getBytes(UTF_8);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** radioid.net user search: the records of users.txt that match every known query parameter. */
    private byte[] users(String query) throws IOException {
        List<String> lines = Files.readAllLines(data.resolve("users.txt"), UTF_8);
        List<String> cols = Arrays.asList(lines.get(0).split(";", -1));
        Map<Integer, Pattern> want = new HashMap<>();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            int eq = kv.indexOf('='), c = cols.indexOf(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8));
            String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8).trim();
            if (c >= 0) want.put(c, Pattern.compile(Pattern.quote(v).replace("%", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE));
        }
        if (want.isEmpty()) throw new IllegalArgumentException();
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(";", -1);
            if (f.length != cols.size() || !want.entrySet().stream().allMatch(w -> w.getValue().matcher(f[w.getKey()].trim()).matches())) continue;
            out.append(n++ > 0 ? ",{" : "{");
            for (int i = 0; i < f.length; i++) {
                String v = f[i].trim();
                out.append(i > 0 ? ",\"" : "\"").append(cols.get(i)).append("\":")
                    .append(cols.get(i).equals("id") ? v : "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            }
            out.append('}');
        }
        return ("{\"count\":" + n + ",\"results\":[" + out + "]}").getBytes(UTF_8);
    }

    public static void main(String[] args) throws Exception {
        HttpsStub stub = new HttpsStub(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]), args.length > 3 ? args[3] : "changeit");
        stub.start();
        System.out.println("HttpsStub on 127.0.0.1:" + stub.port() + " for " + HOSTS);
    }
}
