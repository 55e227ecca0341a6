// Stand-in for Google Cloud Storage's JSON API, its OAuth token endpoint and the GCE metadata
// server, on this machine: serves FOLDER/bucket/object for reading, to holders of its tokens.
package COM.elrolix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * {@code GcsServer PORT FOLDER}. Storage: object metadata, listing by prefix and delimiter,
 * ranged media download. Tokens: {@code POST /token} for a keyfile's JWT grant, and the metadata
 * server's {@code /} and {@code /computeMetadata/v1/instance/service-accounts/default/token}.
 */
public final class GcsServer {
    private static final Pattern kObject = Pattern.compile("/storage/v1/b/([^/]+)/o(?:/(.+))?");
    private static final Pattern kMedia = Pattern.compile("/download/storage/v1/b/([^/]+)/o/(.+)");
    private static final Pattern kRange = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File root_;
    private final Set<String> tokens_ = ConcurrentHashMap.newKeySet();

    private GcsServer(File root) {
        root_ = root;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    /** Serves {@code root} on 127.0.0.1:{@code port} until stopped. */
    public static HttpServer start(int port, File root) throws IOException {
        return serve(port, new GcsServer(root)::handle);
    }

    /** Serves {@code handler} on 127.0.0.1:{@code port} (0 picks one) on many threads. */
    static HttpServer serve(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "{\"error\":\"" + e + "\"}");
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (path.equals("/token")) {
            String body = new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8);
            // Any body that holds an assertion gets a token; Google's token endpoint checks the
            // JWT's signature and claims, and this stub checks neither.
            if (!body.contains("assertion=")) {
                send(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            send(exchange, 200, newToken());
            return;
        }
        if (path.equals("/") || path.startsWith("/computeMetadata/")) {
            if (!"Google".equals(exchange.getRequestHeaders().getFirst("Metadata-Flavor"))) {
                send(exchange, 403, "");
                return;
            }
            exchange.getResponseHeaders().set("Metadata-Flavor", "Google");
            boolean isToken = path.endsWith("/service-accounts/default/token");
            send(exchange, isToken || path.equals("/") ? 200 : 404, isToken ? newToken() : "");
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens_.contains(auth.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"No valid token\"}}");
            return;
        }
        Matcher media = kMedia.matcher(path);
        Matcher object = kObject.matcher(path);
        if (media.matches()) {
            sendMedia(exchange, file(media.group(1), media.group(2)));
        } else if (object.matches() && object.group(2) != null) {
            File file = file(object.group(1), object.group(2));
            if (file.isFile()) {
                send(exchange, 200, metadata(object.group(1), decode(object.group(2)), file));
            } else {
                send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
            }
        } else if (object.matches()) {
            send(exchange, 200, list(object.group(1), query == null ? "" : query));
        } else {
            send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
        }
    }

    private String newToken() {
        String token = UUID.randomUUID().toString();
        tokens_.add(token);
        // The token claims to last an hour but stays valid for the server's whole run, unlike
        // Google's tokens, which expire.
        return "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}";
    }

    private File file(String bucket, String rawName) {
        return new File(new File(root_, decode(bucket)), decode(rawName));
    }

    private static String decode(String raw) {
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String metadata(String bucket, String name, File file) {
        // Generation and metageneration are always 1 and the content type is always octet-stream,
        // whereas Cloud Storage reports each object's own generation and stored content type.
        return "{\"kind\":\"storage#object\",\"bucket\":\"" + bucket + "\",\"name\":\"" + name
                + "\",\"size\":\"" + file.length() + "\",\"generation\":\"1\","
                + "\"metageneration\":\"1\",\"contentType\":\"application/octet-stream\","
                + "\"updated\":\"" + Instant.ofEpochMilli(file.lastModified()) + "\"}";
    }

    /** Objects under {@code prefix}; with a delimiter, deeper names fold into prefixes. */
    private String list(String bucket, String query) throws IOException {
        String prefix = "";
        String delimiter = null;
        for (String param : query.split("&")) {
            String[] kv = param.split("=", 2);
            if (kv[0].equals("prefix") && kv.length == 2) {
                prefix = decode(kv[1]);
            } else if (kv[0].equals("delimiter") && kv.length == 2) {
                delimiter = decode(kv[1]);
            }
        }
        Path base = new File(root_, decode(bucket)).toPath();
        StringBuilder items = new StringBuilder();
        Set<String> prefixes = new TreeSet<String>();
        if (Files.isDirectory(base)) {
            try (Stream<Path> files = Files.walk(base)) {
                for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                    String name = base.relativize(p).toString().replace(File.separatorChar, '/');
                    int cut = delimiter == null || !name.startsWith(prefix)
                            ? -1 : name.indexOf(delimiter, prefix.length());
                    if (!name.startsWith(prefix)) {
                        continue;
                    } else if (cut >= 0) {
                        prefixes.add("\"" + name.substring(0, cut + delimiter.length()) + "\"");
                    } else {
                        items.append(items.length() == 0 ? "" : ",")
                                .append(metadata(bucket, name, p.toFile()));
                    }
                }
            }
        }
        // Every match comes back in one answer with no nextPageToken, and maxResults and pageToken
        // are ignored; Cloud Storage pages its listings.
        return "{\"kind\":\"storage#objects\",\"items\":[" + items + "],\"prefixes\":"
                + prefixes.toString().replace(" ", "") + "}";
    }

    /** The object's bytes, or the part that a {@code Range} header asks for. */
    private static void sendMedia(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
            return;
        }
        long size = file.length();
        long start = 0;
        long end = size - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : kRange.matcher(range);
        // Only bytes=START- and bytes=START-END match. A suffix range such as bytes=-500 falls
        // through to the whole object with 200, whereas Cloud Storage serves the last 500 bytes.
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(m.group(2)));
            if (start >= size) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(exchange, 416, "");
                return;
            }
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + end + "/" + size);
        }
        byte[] bytes = new byte[(int) (end - start + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(bytes);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(m != null && m.matches() ? 206 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
