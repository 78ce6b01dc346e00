/*
 * Performs one HTTPS GET or POST for the WebView bridge, but only after the URL, host, path,
 * method and header names pass fixed allowlists. exchange validates in that order, opens the
 * connection through the supplied Opener, copies permitted headers, writes any POST body and reads
 * the response with readLimited. Failures are returned, never thrown: the Outcome has status 0 and
 * a short reason such as rejected-host, rejected-scheme, io or timeout. URL_OPENER is the Opener
 * that opens connections with URL.openConnection.
 */
package com.dallero.demo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

/** Bounded HTTPS transport limited to whitelisted hosts, paths, methods and headers. */
public final class MegaHttpCore {
    public static final String PROD_HOST = "primary.example";
    public static final String TEST_HOST = "staging.example";
    public static final String SELF_HOST = "203.0.113.10";
    /**
     * The 12-second limit applies separately to connecting and to each read.
     */
    public static final int TIMEOUT_MS = 12000;
    /**
     * A response body larger than this many bytes is replaced by a fixed error JSON rather than
     * truncated.
     */
    public static final int MAX_BODY = 3000000;

    public interface Opener { HttpURLConnection open(URL url) throws Exception; }

    public static final class Outcome {
        public final int status;
        public final String body;
        /**
         * A null body becomes empty, so callers can quote it without a null check.
         */
        public Outcome(int status, String body) { this.status = status; this.body = body == null ? "" : body; }
    }

    private MegaHttpCore() { }

    /**
     * Named hosts compare case-insensitively; the address host must match exactly.
     */
    public static boolean allowedHost(String host) {
        return PROD_HOST.equalsIgnoreCase(host) || TEST_HOST.equalsIgnoreCase(host) || SELF_HOST.equals(host);
    }

    public static boolean allowedPath(String host, String path) {
        if (!plainPath(path)) return false;
        // The address host is limited to /prod and the paths below it, so /prod/api passes but
        // /production does not.
        if (SELF_HOST.equals(host)) return "/prod".equals(path) || path.startsWith("/prod/");
        return PROD_HOST.equalsIgnoreCase(host) || TEST_HOST.equalsIgnoreCase(host);
    }

    /**
     * The path must be one or more non-empty segments of letters, digits, underscore or hyphen.
     * "/api/v1" passes, while "/api/", "//x", dot segments or any other character fail.
     */
    static boolean plainPath(String path) {
        if (path == null || path.length() < 2 || path.charAt(0) != '/') return false;
        // The -1 limit keeps trailing empty strings, which is how a trailing slash shows up as an
        // empty segment.
        String[] parts = path.split("/", -1);
        if (parts.length < 2 || !parts[0].isEmpty()) return false;
        for (int i = 1; i < parts.length; i++) {
            String seg = parts[i];
            if (seg.isEmpty() || ".".equals(seg) || "..".equals(seg)) return false;
            for (int c = 0; c < seg.length(); c++) {
                char ch = seg.charAt(c);
                if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') ||
                        (ch >= '0' && ch <= '9') || ch == '_' || ch == '-')) return false;
            }
        }
        return true;
    }

    /**
     * Header names match six allowed names case-insensitively; copyHeaders silently drops every
     * other name.
     */
    public static boolean allowedHeader(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.US);
        return "content-type".equals(n) || "merid".equals(n) || "platform".equals(n) ||
            "version".equals(n) || "authorization".equals(n) || "style".equals(n);
    }

    public static Outcome exchange(String method, String urlText, Map<String, String> headers,
                                   byte[] body, Opener opener) {
        HttpURLConnection c = null;
        try {
            String value = urlText == null ? "" : urlText.trim();
            if (value.indexOf('\\') >= 0) return new Outcome(0, "rejected-host");
            // A malformed URL makes URI.create throw, and the generic catch turns that into status
            // 0 with io.
            URI uri = URI.create(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme();
            String host = uri.getHost() == null ? "" : uri.getHost();
            String rawPath = uri.getRawPath() == null ? "" : uri.getRawPath();
            String decodedPath = uri.getPath() == null ? "" : uri.getPath();
            String m = method == null ? "" : method.toUpperCase(Locale.US);
            // User info in the authority is refused, as is a URL whose host URI could not parse,
            // which leaves getHost null.
            if (!"https".equalsIgnoreCase(scheme) || uri.getUserInfo() != null || uri.getHost() == null) {
                return new Outcome(0, "rejected-scheme");
            }
            // Requiring the raw and decoded paths to be equal rejects any percent-encoding, so the
            // allowlist checks exactly the path that is sent; "/api%2Fx" decodes differently and
            // fails.
            if (!rawPath.equals(decodedPath) || !allowedPath(host, rawPath)) return new Outcome(0, "rejected-host");
            if (!"GET".equals(m) && !"POST".equals(m)) return new Outcome(0, "rejected-scheme");
            if (opener == null) return new Outcome(0, "io");
            c = opener.open(uri.toURL());
            if (c == null) return new Outcome(0, "io");
            // With redirects not followed, a 3xx comes back as-is with an empty body instead of
            // leading to a host outside the allowlist.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestMethod(m);
            copyHeaders(c, headers);
            // A POST always sends a body, which is empty when none was given.
            if ("POST".equals(m)) {
                byte[] payload = body == null ? new byte[0] : body;
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                out.write(payload);
                out.close();
            }
            int status = c.getResponseCode();
            if (status >= 300 && status < 400) return new Outcome(status, "");
            // Error responses are read from the error stream, which may be null; readLimited then
            // returns an empty body.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            return new Outcome(status, readLimited(in, MAX_BODY));
        } catch (SocketTimeoutException ignored) {
            // This catch must come before the generic one, both because Java requires the subclass
            // first and so timeouts are reported distinctly.
            return new Outcome(0, "timeout");
        } catch (Exception ignored) {
            return new Outcome(0, "io");
        } finally {
            // Disconnect runs on every path once a connection exists, including the early return
            // for redirects.
            if (c != null) c.disconnect();
        }
    }

    static void copyHeaders(HttpURLConnection c, Map<String, String> headers) {
        if (headers == null) return;
        for (Map.Entry<String, String> e : headers.entrySet()) {
            String name = e.getKey();
            if (allowedHeader(name)) c.setRequestProperty(name, e.getValue() == null ? "" : e.getValue());
        }
    }

    /**
     * Counts bytes as they arrive and stops once the total exceeds max, so the buffer never holds
     * more than max bytes. With max 3000000, a 3000001-byte body returns the size-error JSON.
     */
    static String readLimited(InputStream in, int max) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int total = 0;
        int read;
        while ((read = in.read(chunk)) >= 0) {
            total += read;
            if (total > max) return "{\"code\":-5,\"message\":\"response-too-large\"}";
            buffer.write(chunk, 0, read);
        }
        // Decodes as UTF-8 whatever charset the response declares.
        return buffer.toString("UTF-8");
    }

    /**
     * The cast to HttpURLConnection holds because exchange only passes https URLs.
     */
    public static final Opener URL_OPENER = new Opener() {
        @Override public HttpURLConnection open(URL url) throws Exception {
            return (HttpURLConnection) url.openConnection();
        }
    };
}
