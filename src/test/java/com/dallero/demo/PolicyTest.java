/*
 * Checks two pure-Java policies without Android. WebNav decides which urls stay in the app and
 * which may go to other apps. MegaHttpCore checks method, scheme, host and path against its
 * whitelist before opening anything. The transport test redirects allowed urls to a local
 * HttpServer through an Opener and checks which headers go out, that redirects are not followed
 * and how large or failed answers come back.
 */
package com.dallero.demo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** WebNav's navigation policy and MegaHttpCore's whitelist and transport, on the plain JVM. */
public class PolicyTest {
    @Test public void webNavKeepsOnlyTheAppRootInsideAndPlainLinksOutside() {
        assertTrue(WebNav.appDocument("file:///android_asset/www/index.html?x=1#top"));
        // Dot segments are refused, both plain and double percent-encoded.
        assertFalse(WebNav.appDocument("file:///android_asset/www/../x.html"));
        assertFalse(WebNav.appDocument("file:///android_asset/www/%252e%252e/%252e%252e/data/x"));
        // A file url with a host, or the same path over https, is not an app document.
        assertFalse(WebNav.appDocument("file://evil.example/android_asset/www/index.html"));
        assertFalse(WebNav.appDocument("https://example.com/android_asset/www/index.html"));
        assertTrue(WebNav.systemNavigation(" https://example.com/a "));
        assertTrue(WebNav.systemNavigation("mega777://app/invite/ABC123"));
        // User info, a space and an empty host each make a link unfit for the system.
        assertFalse(WebNav.systemNavigation("https://user@evil.example/"));
        assertFalse(WebNav.systemNavigation("https://example.com/a b"));
        assertFalse(WebNav.systemNavigation("https:///path"));
        assertFalse(WebNav.systemNavigation("javascript:alert(1)"));
    }

    @Test public void exchangeRefusesWhatTheWhitelistDoesNotNameWithoutConnecting() {
        // This Opener fails the test if called, so every refusal below must happen before any
        // connection.
        MegaHttpCore.Opener never = url -> { throw new AssertionError("connected to " + url); };
        assertEquals("rejected-scheme", MegaHttpCore.exchange("GET", "http://primary.example/api", null, null, never).body);
        // A url with user info and the PUT method both give "rejected-scheme", not a host error.
        assertEquals("rejected-scheme", MegaHttpCore.exchange("GET", "https://user@primary.example/api", null, null, never).body);
        assertEquals("rejected-scheme", MegaHttpCore.exchange("PUT", "https://primary.example/api", null, null, never).body);
        assertEquals("rejected-host", MegaHttpCore.exchange("GET", "https://other.example/api", null, null, never).body);
        // An encoded slash, a trailing slash, and a SELF_HOST path other than the allowed API path
        // each give "rejected-host".
        assertEquals("rejected-host", MegaHttpCore.exchange("GET", "https://primary.example/a%2Fb", null, null, never).body);
        assertEquals("rejected-host", MegaHttpCore.exchange("GET", "https://primary.example/api/", null, null, never).body);
        assertEquals("rejected-host", MegaHttpCore.exchange("GET", "https://" + MegaHttpCore.SELF_HOST + "/admin", null, null, never).body);
        assertTrue(MegaHttpCore.allowedPath(MegaHttpCore.SELF_HOST, "/prod/api"));
    }

    @Test public void exchangeSendsAllowedHeadersAndBodyAndBoundsTheAnswer() throws Exception {
        // Port 0 lets the system pick a free local port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] out = new byte[0];
            int status = 201;
            // Each path plays one case: a redirect to another host, a body one byte over MAX_BODY,
            // a 404 with a body, and otherwise an echo of method, Platform and Cookie headers and
            // body.
            if (path.equals("/moved")) { status = 302; ex.getResponseHeaders().add("Location", "https://elsewhere.example/"); }
            else if (path.equals("/big")) { status = 200; out = new byte[MegaHttpCore.MAX_BODY + 1]; }
            else if (path.equals("/missing")) { status = 404; out = "nope".getBytes(UTF_8); }
            else out = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Platform") + " "
                    + ex.getRequestHeaders().getFirst("Cookie") + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            // -1 tells HttpServer the response has no body; 0 would mean a chunked body of any
            // length.
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            // The whitelist sees the original https url; only the connection is redirected to the
            // local server, keeping path and query.
            MegaHttpCore.Opener local = url -> (HttpURLConnection) new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile()).openConnection();
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Platform", "android");
            headers.put("Cookie", "s=1");
            MegaHttpCore.Outcome posted = MegaHttpCore.exchange("post", "https://primary.example/api/echo", headers, "{\"a\":1}".getBytes(UTF_8), local);
            assertEquals(201, posted.status);
            // The lower-case "post" goes out as POST, Platform is sent and Cookie arrives as null,
            // so that header is not passed on.
            assertEquals("POST android null {\"a\":1}", posted.body);
            MegaHttpCore.Outcome moved = MegaHttpCore.exchange("GET", "https://primary.example/moved", null, null, local);
            assertEquals(302, moved.status);
            // The 302 is returned as is with an empty body; the redirect is not followed.
            assertEquals("", moved.body);
            MegaHttpCore.Outcome missing = MegaHttpCore.exchange("GET", "https://staging.example/missing", null, null, local);
            assertEquals(404, missing.status);
            // A non-2xx status still returns its body text.
            assertEquals("nope", missing.body);
            MegaHttpCore.Outcome big = MegaHttpCore.exchange("GET", "https://staging.example/big", null, null, local);
            assertEquals(200, big.status);
            // A body one byte over MAX_BODY keeps its status 200 but is replaced by the
            // response-too-large error JSON.
            assertEquals("{\"code\":-5,\"message\":\"response-too-large\"}", big.body);
        } finally {
            server.stop(0);
        }
    }
}
