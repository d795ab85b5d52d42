package systems.elrinor.poc;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import ovh.adan.dmr.AppState;
import ovh.adan.dmr.PermissionHelper;

public final class Aprs {
    public static final int MIN_INTERVAL_MIN = 2;
    private static final int PORT = 14580;
    public static final Aprs INSTANCE = new Aprs();

    private Aprs() {}

    private static final String HOST = "rotate.aprs2.net";

    /** Host regional APRS-IS según la zona horaria del sistema
     *  (p.ej. "Europe/Madrid" → euro.aprs2.net). Si la zona no se reconoce, rotate.aprs2.net. */
    public final String regionalHost(String tz) {
        // A zone without '/' (such as "UTC") is both region and city and falls to the default.
        // "America/Argentina/Buenos_Aires" gives city "Argentina" and so "soam".
        String region = substringBefore(tz, '/');
        int slash = tz.indexOf('/');
        String rest = slash == -1 ? tz : tz.substring(slash + 1);
        String city = substringBefore(rest, '/');
        String host;
        switch (region) {
            case "Europe":
            case "Africa":
            case "Atlantic":
            case "Arctic":
                host = "euro";
                break;
            case "America":
                host = SOUTH_AMERICA.contains(city) ? "soam" : "noam";
                break;
            case "Chile":
            case "Brazil":
                host = "soam"; break;
            case "US":
            case "Canada":
                host = "noam"; break;
            case "Asia":
            case "Indian":
                host = "asia"; break;
            case "Pacific":
                // Only "Pacific/Honolulu" maps to noam. Every other Pacific zone goes to aunz.
                host = "Honolulu".equals(city) ? "noam" : "aunz";   // Hawái → noam
                break;
            case "Australia":
            case "Antarctica":
                host = "aunz";
                break;
            default:
                return HOST;
        }
        return host + ".aprs2.net";
    }

    /** Ciudades de zonas horarias "America/..." que corresponden a Sudamérica. */
    private static final Set<String> SOUTH_AMERICA = new LinkedHashSet<>(Arrays.asList("Argentina", "Asuncion", "Bogota", "Caracas", "Cayenne",
        "Guayaquil", "La_Paz", "Lima", "Montevideo", "Paramaribo", "Punta_Arenas",
        "Santiago", "Sao_Paulo", "Belem", "Fortaleza", "Recife", "Bahia", "Maceio",
        "Manaus", "Cuiaba", "Campo_Grande", "Porto_Velho", "Boa_Vista", "Rio_Branco",
        "Araguaina", "Santarem", "Noronha", "Guyana"));

    private static final String TOCALL = "APZADN";

    /** Indicativo de estación: callsign en mayúsculas + SSID si 1..15. */
    public final String station(String call, int ssid) {
        String up = trimWhitespace(call.toUpperCase(Locale.ROOT));
        String s = "";
        // An SSID of 0, a negative one or 16 and above adds no suffix. For example ("ea1abc ", 7)
        // gives "EA1ABC-7".
        if (1 <= ssid && ssid < 16) { StringBuilder sb = new StringBuilder("-"); sb.append(ssid); s = sb.toString(); }
        return up + s;
    }

    /** Latitud en DMS APRS con hemisferio: DDMM.ddH. */
    private String lat(double lat) {
        char h = lat >= 0 ? 'N' : 'S'; lat = Math.round(Math.abs(lat) * 6000.0) / 6000.0; // a centésimas de minuto
        // 40.5 gives d=40 and m=30.0, so "4030.00N". The sign only picks the hemisphere, so -40.5
        // gives "4030.00S".
        int d = (int) lat; double m = (lat - d) * 60.0;
        return String.format(Locale.US, "%02d%05.2f%c", d, m, h);
    }
    /** Longitud en DMS APRS con hemisferio: DDDMM.ddH. */
    private String lon(double lon) {
        char h = lon >= 0 ? 'E' : 'W'; lon = Math.round(Math.abs(lon) * 6000.0) / 6000.0; // a centésimas de minuto
        // Degrees take three digits here. For example -3.7 gives "00342.00W".
        int d = (int) lon; double m = (lon - d) * 60.0;
        return String.format(Locale.US, "%03d%05.2f%c", d, m, h);
    }

    /** Trama APRS de posición sin marca de tiempo (sin comprimir). sym: 2 caracteres
     *  (tabla + símbolo). El comentario va en una sola línea y se recorta a 40 caracteres. */
    public final String frame(String src, double lat, double lon, String sym, String comment) {
        // An empty sym gives "/[", and a one-character sym keeps its table with '[' as the symbol.
        char table = sym.length() > 0 ? sym.charAt(0) : '/';
        char code  = sym.length() > 1 ? sym.charAt(1) : '[';
        String info = "!" + lat(lat) + String.valueOf(table) + lon(lon) + String.valueOf(code)
            + take(Pattern.compile("[\\r\\n]").matcher(comment).replaceAll(" "), 40);
        return src + ">" + TOCALL + ",TCPIP*:" + info;
    }

    /** Envía una trama por APRS-IS (login + 1 línea APRS + cierre): primero al servidor
     *  regional y, si falla, a rotate.aprs2.net. Bloquea: llamar fuera del hilo UI. */
    public final boolean send(String call, int passcode, String line) {
        String host = "rotate.aprs2.net";
        String id = TimeZone.getDefault().getID();
        String regional = regionalHost(id);
        // The regional attempt is silent, so only a failure of the rotate fallback is posted to
        // AppState.
        if (!regional.equals(host)) {
            if (sendTo(regional, call, passcode, line, true)) return true;
        }
        return sendTo(host, call, passcode, line, false);
    }

    /** Envía a un servidor APRS-IS. `silent` = no marcar el error en AppState (para intentar el
     *  regional sin ruido si falla). Devuelve true si se entregó. */
    private boolean sendTo(String host, String call, int passcode, String line, boolean silent) {
        try (Socket sock = new Socket()) {
            // Connect and every read each wait up to 8 s. A timeout throws and ends in false.
            sock.connect(new InetSocketAddress(host, PORT), 8000);
            sock.setSoTimeout(8000);
            OutputStream out = sock.getOutputStream();
            InputStream inp = sock.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(inp, StandardCharsets.UTF_8), 8192);
            br.readLine(); // banner
            byte[] bytes = ("user " + call + " pass " + passcode + " vers Acme-PoC 0.8.62-lite\r\n"
                ).getBytes(StandardCharsets.UTF_8);
            out.write(bytes); out.flush();
            String resp = br.readLine();
            if (resp == null) { resp = ""; }
            // If the server closes before replying, the null line becomes "" and counts as a
            // rejected login.
            if (!resp.contains("verified") || resp.contains("unverified")) { throw new IOException("login: ".concat(resp)); } // "unverified" contiene "verified": rechazo
            byte[] bytes2 = (line + "\r\n").getBytes(StandardCharsets.UTF_8);
            out.write(bytes2); out.flush();
            // Waits 300 ms after the flush before try-with-resources closes the socket. An
            // interrupt here also lands in the catch and returns false.
            Thread.sleep(300);
        } catch (Exception e) {
            if (!silent) {
                AppState.INSTANCE.post(null, "APRS: no se pudo enviar (" + e + ")");
            }
            return false;
        }
        return true;
    }

    /** Passcode APRS-IS de un callsign (sin SSID). */
    public final int passcode(String callsign) {
        // The SSID is cut off and case ignored, so "ea1abc-9" and "EA1ABC" give the same passcode.
        String upper = substringBefore(callsign, '-').toUpperCase(Locale.ROOT);
        String call = trimWhitespace(upper);
        int h = 0x73e2;
        int i = 0;
        int len = call.length();
        while (i < len) {
            // Characters are XORed in pairs, the first of each pair shifted into the high byte.
            // With an odd length, the last character only touches the high byte.
            h ^= call.charAt(i) << 8;
            if (i + 1 < call.length()) h ^= call.charAt(i + 1);
            i += 2;
        }
        // Masked to 15 bits, so the result is always between 0 and 32767.
        return h & 0x7fff;
    }

    /** true si ya hay permiso de ubicación (para activar el toggle). */
    public final boolean hasPermission(Context ctx) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        // Below API 23 permissions are granted at install. From 23 on, a result of 0 for either
        // fine or coarse is enough.
        return PermissionHelper.hasFineLocationPermission(ctx) == 0 || PermissionHelper.hasCoarseLocationPermission(ctx) == 0;
    }

    /** Parte anterior al primer delimitador; la cadena entera si no lo contiene. */
    private static String substringBefore(String s, char delimiter) {
        int index = s.indexOf(delimiter);
        return index == -1 ? s : s.substring(0, index);
    }

    /** Recorta espacios en blanco (incluidos los de Unicode) por ambos extremos. */
    private static String trimWhitespace(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && isSpace(s.charAt(start))) start++;
        while (end > start && isSpace(s.charAt(end - 1))) end--;
        return s.substring(start, end);
    }

    private static boolean isSpace(char c) {
        // isWhitespace skips no-break spaces and isSpaceChar skips tab and newline, so both are
        // checked.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /** Los primeros n caracteres de s (o s entera si es más corta). */
    private static String take(String s, int n) {
        // An n past the end returns the whole string instead of throwing.
        return s.substring(0, Math.min(n, s.length()));
    }

}
