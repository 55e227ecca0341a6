package COM.elrolix.fme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.stub.GlueServer;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A table on s3rver registered in the Glue stand-in: names, reads through S3A, and errors. */
class GlueReadTest {
    static final String kNoRegion = "ICEBERG_DATASET glue\nICEBERG_CATALOG_TYPE glue\n"
            + "ICEBERG_AWS_KEY_ID S3RVER\nICEBERG_AWS_KEY_SECRET S3RVER\n";
    static final String kGlue = kNoRegion + "ICEBERG_AWS_REGION us-east-1\n";
    static HttpServer server_;

    @BeforeAll
    static void start() throws Exception {
        TestTables.write(TestTables.s3IO(), "s3a://warehouse/glue/sales", true);
        Path tables = Files.createTempFile("glue", ".properties");
        Files.writeString(tables, "db.sales=s3://warehouse/glue/sales/metadata/v2.metadata.json\n");
        server_ = GlueServer.start(0, tables.toFile());
        System.setProperty("aws.endpointUrlGlue", "http://127.0.0.1:" + server_.getAddress().getPort());
        System.setProperty("aws.endpointUrlS3", "http://127.0.0.1:4568");
    }

    @AfterAll
    static void stop() {
        server_.stop(0);
    }

    @Test
    void listsTableNames() throws Exception {
        String names = "Schema feature: db.sales" + IcebergReaderTest.kNoGeometry;
        assertEquals(names, TestTables.run(kGlue, "RETRIEVE_ALL_TABLE_NAMES", "YES"));
        assertEquals(names, TestTables.run(kGlue + "ICEBERG_GLUE_DATABASE db\n",
                "RETRIEVE_ALL_TABLE_NAMES", "YES"));
    }

    @Test
    void readsRequestedTableThroughS3a() throws Exception {
        String out = TestTables.run(kGlue, "IDs", "DB.Sales");
        assertTrue(out.startsWith("INFORM ICEBERG reader 942424: Glue table \"db.sales\""), out);
        assertTrue(out.contains("Feature: db.sales " + String.format(TestTables.kRows, "db.sales")),
                out);
    }

    @Test
    void reportsBadGlueSettings() throws Exception {
        String[][] cases = {
            {TestTables.run(kGlue, "IDs", "sales"), "942420"},
            {TestTables.run(kNoRegion, "IDs", "db.sales"), "942422"},
            {TestTables.run(kGlue, "IDs", "db.missing"), "942421"},
        };
        for (String[] c : cases) {
            assertTrue(c[0].startsWith("ERROR ICEBERG reader " + c[1] + ": "), c[0]);
        }
    }
}
