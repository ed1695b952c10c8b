/*
 * Performs a blocking HTTP GET that asks for JSON and returns the response body decoded as UTF-8.
 * Status codes of 400 and above are thrown as an HttpErr that holds the code, so callers can tell
 * HTTP failures from other I/O errors by their type.
 */
package ve.fleet.campo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** HTTP GET mínimo con verificación TLS por defecto (sin flags inseguros). */
final class Api {
    private Api() {}

    static final class HttpErr extends IOException {
        final int code;
        HttpErr(int c) { super("HTTP " + c); code = c; }
    }

    static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestMethod("GET");
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            if (code >= 400) throw new HttpErr(code);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[2048];
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
                return b.toString("UTF-8");
            }
        } finally {
            // Runs on success and on every thrown error, HttpErr included, so each call releases
            // its connection.
            c.disconnect();
        }
    }
}
