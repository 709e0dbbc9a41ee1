// Stand-in for Amazon S3's object calls, served by WebServiceStub on this machine: put and get of an object, the bytes kept in memory.
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The S3 client reaches it path style: PUT and GET of /&lt;bucket&gt;/&lt;key&gt;. A plain GET of /&lt;key&gt; reads
 * the bucket named by the Host header, as S3 does for a bucket named after its own host name: the app's bucket
 * "localhost:8089" serves its files at http://localhost:8089/&lt;key&gt;. Answers the ETag (MD5 hex) that the client
 * checks.
 */
public class S3Stub {
    /** "bucket/key" -> bytes. */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();

    /** Answers an object call and returns true; returns false, answering nothing, for any other request. */
    public boolean serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        if (path.length() < 2)
            return false;
        if ("PUT".equals(method)) {
            byte[] body = ex.getRequestBody().readAllBytes();
            // Chunk signatures are stripped without being checked, whereas S3 rejects a chunk
            // whose signature does not match.
            if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(ex.getRequestHeaders().getFirst("X-amz-content-sha256")))
                body = unchunk(body);
            String name = path.substring(1);
            objects.put(name, body);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            types.put(name, type == null ? "application/octet-stream" : type);
            ex.getResponseHeaders().set("ETag", etag(body));
            ex.sendResponseHeaders(200, -1);
            return true;
        }
        if (!"GET".equals(method))
            return false;
        String name = objects.containsKey(path.substring(1)) ? path.substring(1) : ex.getRequestHeaders().getFirst("Host") + path;
        byte[] body = objects.get(name);
        // A missing object leaves the request unanswered and returns false, where S3 replies 404
        // NoSuchKey.
        if (body == null)
            return false;
        ex.getResponseHeaders().set("ETag", etag(body));
        ex.getResponseHeaders().set("Content-Type", types.get(name));
        // The whole object is always sent with 200; Range headers, which S3 honours with 206, are
        // ignored.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        return true;
    }

    /** The data of a signed chunked body: "&lt;hex size&gt;;chunk-signature=...\r\n&lt;data&gt;\r\n", up to a chunk of size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (true) {
            int eol = at;
            while (body[eol] != '\r')
                eol++;
            String header = new String(body, at, eol - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0)
                return out.toByteArray();
            out.write(body, eol + 2, size);
            at = eol + 2 + size + 2;
        }
    }

    private static String etag(byte[] body) {
        try {
            return "\"" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body))) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
