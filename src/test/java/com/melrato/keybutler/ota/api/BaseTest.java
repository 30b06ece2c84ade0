/*
 * Starts a small HTTP server on a free loopback port before each test, points the
 * keybutler.backend property at it, and puts the old value back afterwards. The handler writes
 * what each request carried into the seen map. A test calls a Base method, then checks both the
 * SimpleHttpResponse it got and what went over the wire. The reply is chosen by the path alone: a
 * path ending in "/crash/" gets 500, one ending in "/refuse/" gets 400 with a detail body, and any
 * other path gets 201 with a username body.
 */
package com.melrato.keybutler.ota.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.network.Https.SimpleHttpResponse;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The api layer's requests and its mapping of replies to results, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class BaseTest {
    private HttpServer server;
    /**
     * Concurrent because the server's handler thread writes while the test thread reads. Every
     * request overwrites the same four keys, so only the latest request's values can be checked.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    /**
     * Read once, when the test object is built, so stopServer can put back the value that was
     * there before this class changed it.
     */
    private final String backend = System.getProperty("keybutler.backend");

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the port actually used is read back from
        // getAddress after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            seen.put("method", exchange.getRequestMethod());
            // String.valueOf turns a missing header into the text "null";
            // patchGoesAsPostWithOverride relies on this to see that no token was sent.
            seen.put("auth", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            seen.put("override", String.valueOf(exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override")));
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // For example, "/api/refuse/" gives 400, "/api/crash/" gives 500, and
            // "/api/account/validate/" gives 201.
            int code = path.endsWith("/crash/") ? 500 : path.endsWith("/refuse/") ? 400 : 201;
            byte[] out = (code == 400 ? "{\"detail\":\"Account already exists\"}" : "{\"username\":\"u1\"}")
                    .getBytes(StandardCharsets.UTF_8);
            // The body's exact byte count is declared before writing, so the client reads exactly
            // the bytes written.
            exchange.sendResponseHeaders(code, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        // Set only after start, since the chosen port is known only then; Base builds its URLs
        // from this property.
        System.setProperty("keybutler.backend", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.setProperty("keybutler.backend", backend);
    }

    @Test
    public void postCarriesTokenAndJsonAndMapsTheExpectedCode() {
        SimpleHttpResponse res = Base.post("/api/account/validate/", "tok1", Collections.singletonMap("code", "123"));
        assertEquals(Result.SUCCESS, Base.dumpResult(res, 201));
        assertEquals("u1", Base.dumpStringData(res, "username"));
        assertEquals("Token tok1", seen.get("auth"));
        assertEquals("{\"code\":\"123\"}", seen.get("body"));
        // another code than the expected one is not a success
        assertEquals(Result.CONNECTION_FAILED, Base.dumpResult(res, 200));
    }

    @Test
    public void patchGoesAsPostWithOverride() {
        Base.patch("/api/lock/", null, Collections.singletonMap("name", "n"));
        assertEquals("POST", seen.get("method"));
        assertEquals("PATCH", seen.get("override"));
        assertEquals("null", seen.get("auth"));
    }

    @Test
    public void errorRepliesKeepTheirBodyAndMapToFailures() {
        SimpleHttpResponse refused = Base.get("/api/refuse/", null);
        assertTrue(refused.data.contains("Account already exists"));
        assertEquals(Result.CONNECTION_FAILED, Base.dumpResult(refused, 200));
        // The 500 from the crash path maps to SERVER_CRASHED even though 204 was expected, unlike
        // the 400 above, which maps to CONNECTION_FAILED.
        assertEquals(Result.SERVER_CRASHED, Base.dumpResult(Base.delete("/api/crash/", "t"), 204));
    }

    @Test
    public void noServerGivesNullAndConnectionFailed() {
        // With nothing listening any more, Base.get returns null instead of a response, and
        // dumpResult accepts that null.
        server.stop(0);
        SimpleHttpResponse res = Base.get("/api/util/basic_info/");
        assertNull(res);
        assertEquals(Result.CONNECTION_FAILED, Base.dumpResult(res, 200));
    }
}
