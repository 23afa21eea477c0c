/*
 * Sends one HTTP request to the client's endpoint plus a path and hands its outcome to that
 * HttpClient. The constructor opens the connection and sets the method, an Authorization header
 * when one is given, each header the Headers iterator yields and, for a body, fixed-length output.
 * run then writes the body, reads the status and response bytes and reports them through
 * onResponse, or reports an IOException through onFailure. It disconnects in every case.
 */
package ai.onnxruntime.telemetry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** One telemetry request through an HttpURLConnection; the client gets what it ends with. */
final class Request implements HttpClientRequest {
    private final HttpClient client;
    private final HttpURLConnection connection;
    private final byte[] body;

    Request(HttpClient client, String httpMethod, String path, byte[] body, String authorization,
            Headers headers) throws IOException {
        this.client = client;
        this.body = body;
        // The path is appended to the endpoint as given, so it must start with "/".
        connection = (HttpURLConnection) new URL(client.endpoint() + path).openConnection();
        connection.setRequestMethod(httpMethod);
        if (authorization != null) connection.setRequestProperty("Authorization", authorization);
        // This loop uses up the Headers iterator, so a Headers object serves one request only.
        while (headers.hasNext()) {
            HeaderEntry h = headers.next();
            connection.setRequestProperty(h.key, h.value);
        }
        if (body != null) {
            connection.setDoOutput(true);
            // Fixed-length mode sends a Content-Length of body.length and streams the bytes
            // without buffering them first.
            connection.setFixedLengthStreamingMode(body.length);
        }
    }

    @Override
    public void run() {
        try {
            if (body != null) {
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            }
            int status = connection.getResponseCode();
            // An error status has its body on the error stream, which may be absent.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // An absent error stream leaves the body empty rather than null.
            byte[] got = new byte[0];
            if (in != null) try (InputStream s = in) { got = s.readAllBytes(); }
            client.onResponse(status, got);
        } catch (IOException e) {
            client.onFailure(e);
        } finally {
            connection.disconnect();
        }
    }
}
