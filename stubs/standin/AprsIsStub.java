// Stand-in for an APRS-IS server (rotate.aprs2.net and the regional *.aprs2.net, TCP 14580), which
// can't be had here. It sends a banner, reads the login line "user CALL pass NNNN vers ...", checks the
// passcode (the APRS-IS hash of the callsign without SSID) and answers "# logresp CALL verified, server
// STANDIN" or "... unverified, ...". Each packet line of a verified client is recorded (packets(), and one
// line each appended to PACKET_FILE when given); an unverified client's packets are dropped, as APRS-IS does.
// Start:  java stubs/standin/AprsIsStub.java PORT [PACKET_FILE]      e.g. 14580 /tmp/aprs-packets.txt
// The app's JVM finds it with -Djdk.net.hosts.file=FILE holding "127.0.0.1 rotate.aprs2.net" (and the
// regional host its time zone picks, e.g. "127.0.0.1 euro.aprs2.net").
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AprsIsStub implements Closeable {
    private final ServerSocket server;
    private final Path file;
    private final List<String> packets = new CopyOnWriteArrayList<>();

    public AprsIsStub(int port, Path file) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.file = file;
    }

    public void start() {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "aprs-is-client");
                    c.setDaemon(true);
                    c.start();
                }
            } catch (IOException closed) { }
        }, "aprs-is");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return server.getLocalPort(); }

    /** The packet lines taken so far, in order. */
    public List<String> packets() { return packets; }

    @Override public void close() throws IOException { server.close(); }

    /** APRS-IS passcode: 0x73e2 XOR the callsign's characters by pairs (high byte, low byte), 15 bits. */
    public static int passcode(String call) {
        String c = call.split("-", 2)[0].trim().toUpperCase(Locale.ROOT);
        int h = 0x73e2;
        for (int i = 0; i < c.length(); i++) h ^= i % 2 == 0 ? c.charAt(i) << 8 : c.charAt(i);
        return h & 0x7fff;
    }

    private void serve(Socket s) {
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8))) {
            OutputStream out = s.getOutputStream();
            s.setSoTimeout(120_000);
            out.write("# standin-aprsis 1.0\r\n".getBytes(UTF_8));
            String login = in.readLine();
            String[] w = login == null ? new String[0] : login.trim().split("\\s+");
            if (w.length < 4 || !w[0].equals("user") || !w[2].equals("pass")) return;
            boolean ok = w[3].matches("\\d{1,5}") && Integer.parseInt(w[3]) == passcode(w[1]);
            out.write(("# logresp " + w[1] + (ok ? " verified" : " unverified") + ", server STANDIN\r\n").getBytes(UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (!ok || line.isBlank() || line.startsWith("#")) continue;
                packets.add(line);
                System.out.println("APRS " + line);
                if (file != null) synchronized (this) {
                    Files.writeString(file, line + "\n", UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
            }
        } catch (IOException e) { }
    }

    public static void main(String[] args) throws Exception {
        AprsIsStub stub = new AprsIsStub(Integer.parseInt(args[0]), args.length > 1 ? Path.of(args[1]) : null);
        stub.start();
        System.out.println("AprsIsStub on 127.0.0.1:" + stub.port());
        Thread.currentThread().join();
    }
}
