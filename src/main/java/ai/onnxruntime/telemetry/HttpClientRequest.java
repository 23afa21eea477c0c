/*
 * Defines a runnable request type, a factory that builds one from method, path, body,
 * authorization and headers, and an iterator that decodes header key/value pairs from one packed
 * UTF-8 byte buffer. The AndroidUrlConnection factory passes every argument unchanged to the
 * Request constructor.
 */
package ai.onnxruntime.telemetry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public interface HttpClientRequest extends Runnable {

    interface Factory {
        HttpClientRequest create(HttpClient client, String httpMethod, String path, byte[] body, String authorization, Headers headers) throws IOException;

        class AndroidUrlConnection implements Factory {
            @Override
            public HttpClientRequest create(
                    HttpClient client,
                    String httpMethod,
                    String path,
                    byte[] body,
                    String authorization,
                    Headers headers
            ) throws IOException {
                return new Request(client, httpMethod, path, body, authorization, headers);
            }
        }
    }

    /**
     * Keys and values are stored back to back in buffer, and lengths alternates key and value byte
     * counts, so lengths {4,3} means bytes 0-3 form the key and bytes 4-6 the value; offset and
     * current only move forward, so iteration is one pass.
     */
    final class Headers implements Iterator<HeaderEntry> {
        private int offset = 0;
        private int current = 0;
        private final int[] header_lengths;
        private final byte[] buffer;
        public final int length;

        public Headers(int[] lengths, byte[] headers) {
            length = lengths.length;
            header_lengths = lengths;
            buffer = headers;
        }

        @Override
        public boolean hasNext() {
            // A full pair must remain, so an odd trailing length is never read: with length 3,
            // current reaches 2 after one pair and 4 <= 3 fails.
            return current + 2 <= length;
        }

        @Override
        public HeaderEntry next() {
            String key = new String(buffer, offset, header_lengths[current], StandardCharsets.UTF_8);
            offset += header_lengths[current];
            String value = new String(buffer, offset, header_lengths[current + 1], StandardCharsets.UTF_8);
            offset += header_lengths[current + 1];
            current += 2;
            return new HeaderEntry(key, value);
        }
    }

    final class HeaderEntry {
        public final String key;
        public final String value;

        public HeaderEntry(String k, String v) {
            key = k;
            value = v;
        }
    }
}
