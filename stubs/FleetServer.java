// Stand-in for the fleet server, which can't be had here: it serves only the two calls that
// TrackerService makes, computed from the devices file, the request and the clock.
// Run: java stubs/FleetServer.java PORT stubs/devices.txt
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads each non-blank, non-# line of the devices file into a map keyed by IMEI, then answers both
 * paths from the parsed query string. A request whose id is unknown or whose token does not match
 * gets 403. The schedule state is checked in order: authorization, then a person other than "-",
 * then whether the current local time falls inside the device's shift. Fixes are kept only in an
 * in-memory list per IMEI, and each one is printed.
 */
public class FleetServer {
    /** One line of the devices file: IMEI,token,person or -,yes|no,HH:mm-HH:mm. */
    record Device(String imei, String token, String person, boolean authorized, LocalTime from, LocalTime to) {}

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final Map<String, Device> devices = new HashMap<>();
    static final Map<String, List<String>> fixes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(",");
            String[] shift = f[4].trim().split("-");
            devices.put(f[0].trim(), new Device(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim().equals("yes"),
                    LocalTime.parse(shift[0]), LocalTime.parse(shift[1])));
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/api/ingest/schedule", ex -> answer(ex, schedule(query(ex))));
        http.createContext("/api/ingest/osmand", ex -> answer(ex, osmand(query(ex))));
        http.start();
        System.out.println("FleetServer on port " + args[0] + ", " + devices.size() + " devices");
    }

    /** Status code and body; a null body answers with the code alone. */
    record Reply(int code, String body) {}

    static Reply schedule(Map<String, String> q) {
        Device d = device(q);
        if (d == null) return new Reply(403, null);
        ZonedDateTime now = ZonedDateTime.now();
        String state = state(d, now);
        String until = state.equals("ACTIVO") ? quoted(shiftEnd(d, now)) : "null";
        String next = state.equals("FUERA_DE_TURNO") ? quoted(nextStart(d, now)) : "null";
        return new Reply(200, "{\"state\":\"" + state + "\",\"serverTime\":" + quoted(now)
                + ",\"until\":" + until + ",\"nextStart\":" + next + "}");
    }

    static String state(Device d, ZonedDateTime now) {
        if (!d.authorized()) return "SIN_AUTORIZACION";
        if (d.person().equals("-")) return "SIN_PERSONA";
        return shiftEnd(d, now) != null ? "ACTIVO" : "FUERA_DE_TURNO";
    }

    static Reply osmand(Map<String, String> q) {
        Device d = device(q);
        if (d == null) return new Reply(403, null);
        double lat, lon; long ts;
        try {
            lat = Double.parseDouble(q.get("lat"));
            lon = Double.parseDouble(q.get("lon"));
            ts = Long.parseLong(q.get("timestamp"));
        } catch (RuntimeException e) { return new Reply(400, null); }
        String fix = lat + "," + lon + " speed=" + q.get("speed") + " altitude=" + q.get("altitude") + " at " + ISO.format(java.time.Instant.ofEpochMilli(ts));
        fixes.computeIfAbsent(d.imei(), k -> new ArrayList<>()).add(fix);
        System.out.println("fix " + d.imei() + " #" + fixes.get(d.imei()).size() + ": " + fix);
        return new Reply(200, "{\"tracking\": " + state(d, ZonedDateTime.now()).equals("ACTIVO") + "}");
    }

    static Device device(Map<String, String> q) {
        Device d = devices.get(q.get("id"));
        return d != null && d.token().equals(q.get("token")) ? d : null;
    }

    /** The end of the shift that holds now, or null; a shift whose end is not after its start ends the next day. */
    static ZonedDateTime shiftEnd(Device d, ZonedDateTime now) {
        for (int back = 1; back >= 0; back--) {
            ZonedDateTime start = now.toLocalDate().minusDays(back).atTime(d.from()).atZone(now.getZone());
            ZonedDateTime end = start.toLocalDate().atTime(d.to()).atZone(now.getZone());
            if (!end.isAfter(start)) end = end.plusDays(1);
            if (!now.isBefore(start) && now.isBefore(end)) return end;
        }
        return null;
    }

    static ZonedDateTime nextStart(Device d, ZonedDateTime now) {
        ZonedDateTime start = now.toLocalDate().atTime(d.from()).atZone(now.getZone());
        return start.isAfter(now) ? start : start.plusDays(1);
    }

    static String quoted(ZonedDateTime t) { return "\"" + ISO.format(t) + "\""; }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void answer(HttpExchange ex, Reply r) throws IOException {
        byte[] b = r.body() == null ? new byte[0] : r.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(r.code(), b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }
}
