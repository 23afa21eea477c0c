/*
 * Tests the URL-connection request factory against a local HttpServer on a free port: a POST with
 * authorization, a UTF-8 header value and a body; a connection to a closed port; and how Headers
 * splits one byte buffer into key and value pairs by a table of byte lengths.
 */
package ai.onnxruntime.telemetry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class HttpClientRequestTest {
    /**
     * Each string's UTF-8 bytes go into one buffer, and its byte length is recorded, alternating
     * key and value. "français" counts 9 bytes, not 8.
     */
    private static HttpClientRequest.Headers headers(String... kv) throws Exception {
        int[] lengths = new int[kv.length];
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int i = 0; i < kv.length; i++) {
            byte[] b = kv[i].getBytes(StandardCharsets.UTF_8);
            lengths[i] = b.length;
            buf.write(b);
        }
        return new HttpClientRequest.Headers(lengths, buf.toByteArray());
    }

    @Test(timeout = 20000)
    public void postReachesTheServerAndTheClientGetsTheResponse() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Map<String, String> seen = new HashMap<>();
        // The handler runs on the server's thread but finishes before its response reaches the
        // client, so seen is filled by the time run returns.
        server.createContext("/v1/events", x -> {
            seen.put("method", x.getRequestMethod());
            seen.put("path", x.getRequestURI().getPath());
            seen.put("auth", x.getRequestHeaders().getFirst("Authorization"));
            // The server reads header bytes as ISO-8859-1; the value went out as UTF-8.
            seen.put("lang", new String(x.getRequestHeaders().getFirst("X-Lang")
                .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            seen.put("app", x.getRequestHeaders().getFirst("X-App"));
            seen.put("body", new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "accepted".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(202, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        server.start();
        try {
            HttpClient client = new HttpClient("http://127.0.0.1:" + server.getAddress().getPort());
            HttpClientRequest request = new HttpClientRequest.Factory.AndroidUrlConnection().create(
                client, "POST", "/v1/events", "{\"n\":1}".getBytes(StandardCharsets.UTF_8),
                "Bearer t0k", headers("X-Lang", "français", "X-App", "sharp"));
            // run is called directly, so the whole exchange completes on the test thread.
            request.run();
            assertEquals("POST", seen.get("method"));
            assertEquals("/v1/events", seen.get("path"));
            assertEquals("Bearer t0k", seen.get("auth"));
            assertEquals("français", seen.get("lang"));
            assertEquals("sharp", seen.get("app"));
            assertEquals("{\"n\":1}", seen.get("body"));
            // 202 is below 400, so the body is read from the input stream, not the error stream.
            assertEquals(202, client.status());
            assertArrayEquals("accepted".getBytes(StandardCharsets.UTF_8), client.body());
        } finally {
            server.stop(0);
        }
    }

    @Test(timeout = 20000)
    public void aRefusedConnectionReachesTheClientAsAFailure() throws Exception {
        // Starting and then stopping the server yields a port with nothing listening, so the
        // connection is refused.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = server.getAddress().getPort();
        server.start();
        server.stop(0);
        HttpClient client = new HttpClient("http://127.0.0.1:" + port);
        new HttpClientRequest.Factory.AndroidUrlConnection()
            .create(client, "GET", "/", null, null, headers()).run();
        // A failure sets the status to -1 and keeps the exception.
        assertEquals(-1, client.status());
        assertTrue(client.failure() instanceof java.io.IOException);
    }

    @Test
    public void headersReadPairsAndNeverAnOddTrailingLength() throws Exception {
        // "kévkk2" is 7 UTF-8 bytes, since é takes two. Lengths 3, 1, 2, 1 cut it into "ké", "v",
        // "kk" and "2", and the fifth length has no partner.
        byte[] buf = "kévkk2".getBytes(StandardCharsets.UTF_8);
        HttpClientRequest.Headers h = new HttpClientRequest.Headers(new int[]{3, 1, 2, 1, 3}, buf);
        HttpClientRequest.HeaderEntry first = h.next();
        assertEquals("ké", first.key);
        assertEquals("v", first.value);
        HttpClientRequest.HeaderEntry second = h.next();
        assertEquals("kk", second.key);
        assertEquals("2", second.value);
        // An odd trailing length ends the pairs instead of yielding a key with no value.
        assertFalse(h.hasNext());
        try {
            // next past the end is expected to throw IndexOutOfBoundsException.
            h.next();
            fail("next() past the end must throw");
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
