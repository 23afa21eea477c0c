package ai.onnxruntime.telemetry;

/**
 * The server that telemetry requests go to, and what the latest request ended with: the
 * response's status and body, or the failure.
 */
public class HttpClient {
    private final String endpoint;
    private int status = -1;
    private byte[] body;
    private Exception failure;

    /** endpoint: scheme, host and port, such as "https://host:443"; each request's path follows it. */
    public HttpClient(String endpoint) {
        this.endpoint = endpoint;
    }

    public String endpoint() { return endpoint; }

    public synchronized void onResponse(int status, byte[] body) {
        this.status = status;
        this.body = body;
        failure = null;
    }

    public synchronized void onFailure(Exception e) {
        status = -1;
        body = null;
        failure = e;
    }

    public synchronized int status() { return status; }
    public synchronized byte[] body() { return body; }
    public synchronized Exception failure() { return failure; }
}
