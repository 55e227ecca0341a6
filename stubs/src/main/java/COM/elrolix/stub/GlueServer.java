// Stand-in for the AWS Glue catalog's JSON 1.1 API on this machine: GetDatabases, GetDatabase,
// GetTables and GetTable, answered from a list of Iceberg tables.
package COM.elrolix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code GlueServer PORT TABLES}: TABLES holds {@code database.table=metadata-location} lines,
 * read on every request, so a line added registers a table.
 */
public final class GlueServer {
    private GlueServer() {
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    /** Serves the tables listed in {@code tables} on 127.0.0.1:{@code port} (0 picks one). */
    public static HttpServer start(int port, File tables) throws IOException {
        return GcsServer.serve(port, exchange -> handle(exchange, tables));
    }

    private static void handle(HttpExchange exchange, File tablesFile) throws IOException {
        String op = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Properties list = new Properties();
        try (Reader in = new FileReader(tablesFile, StandardCharsets.UTF_8)) {
            list.load(in);
        }
        Map<String, String> tables = new TreeMap<String, String>();
        TreeSet<String> databases = new TreeSet<String>();
        for (String key : list.stringPropertyNames()) {
            tables.put(key, list.getProperty(key).trim());
            databases.add(key.substring(0, key.lastIndexOf('.')));
        }
        String database = field(body, "DatabaseName");
        String name = field(body, "Name");
        StringJoiner out = new StringJoiner(",", "[", "]");
        // All databases, and below all tables of a database, come back in one answer with no
        // NextToken, unlike Glue, which pages GetDatabases and GetTables.
        if (op.equals("AWSGlue.GetDatabases")) {
            databases.forEach(db -> out.add("{\"Name\":\"" + db + "\"}"));
            send(exchange, "{\"DatabaseList\":" + out + "}");
        } else if (op.equals("AWSGlue.GetDatabase") && databases.contains(name)) {
            send(exchange, "{\"Database\":{\"Name\":\"" + name + "\"}}");
        } else if (op.equals("AWSGlue.GetTables") && databases.contains(database)) {
            tables.forEach((key, location) -> {
                if (key.startsWith(database + ".")) {
                    out.add(table(key, location));
                }
            });
            send(exchange, "{\"TableList\":" + out + "}");
        } else if (op.equals("AWSGlue.GetTable") && tables.containsKey(database + "." + name)) {
            send(exchange, "{\"Table\":" + table(database + "." + name,
                    tables.get(database + "." + name)) + "}");
        } else {
            GcsServer.send(exchange, 400, "{\"__type\":\"EntityNotFoundException\","
                    + "\"Message\":\"" + op + ": no " + database + " " + name + "\"}");
        }
    }

    private static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static String table(String key, String location) {
        int dot = key.lastIndexOf('.');
        // Only the name, database, type and Iceberg parameters are returned; Glue's table also
        // carries fields such as StorageDescriptor, which this stub leaves out.
        return "{\"Name\":\"" + key.substring(dot + 1) + "\",\"DatabaseName\":\""
                + key.substring(0, dot) + "\",\"TableType\":\"EXTERNAL_TABLE\",\"Parameters\":"
                + "{\"table_type\":\"ICEBERG\",\"metadata_location\":\"" + location + "\"}}";
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        GcsServer.send(exchange, 200, body);
    }
}
