package COM.elrolix.fme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.stub.GcsServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** GCS tables through the GCS stand-in, with each credential type, and their errors. */
class GcsReadTest {
    static final String kAliases = "ICEBERG_TABLE_ALIASES sales,gs://bucket/t/sales\n";
    static final String kRows = "Feature: sales " + String.format(TestTables.kRows, "sales");
    static HttpServer server_;

    @BeforeAll
    static void start() throws Exception {
        File root = Files.createTempDirectory("gcs").toFile();
        server_ = GcsServer.start(4443, root);
        TestTables.write(TestTables.folderIO(root), "gs://bucket/t/sales", true);
    }

    @AfterAll
    static void stop() {
        server_.stop(0);
    }

    @Test
    void readsWithServiceAccountKeyfile() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        String key = Base64.getEncoder().encodeToString(rsa.generateKeyPair().getPrivate().getEncoded());
        String keyfile = "{\"type\":\"service_account\",\"project_id\":\"p\",\"private_key_id\":\"1\","
                + "\"private_key\":\"-----BEGIN PRIVATE KEY-----\\n" + key
                + "\\n-----END PRIVATE KEY-----\\n\",\"client_email\":\"r@p.iam.gserviceaccount.com\","
                + "\"client_id\":\"1\",\"token_uri\":\"http://127.0.0.1:4443/token\"}";
        String out = TestTables.run(kAliases + "ICEBERG_GCS_SERVICE_ACCOUNT_JSON '" + keyfile + "'\n");
        assertTrue(out.contains(kRows), out);
    }

    @Test
    void readsWithDefaultCredentialsFromMetadataServer() throws Exception {
        String out = TestTables.run(kAliases + "ICEBERG_GCS_CREDENTIAL_TYPE default\n");
        assertTrue(out.contains(kRows), out);
    }

    @Test
    void reportsMissingCredentials() throws Exception {
        String defaults = kAliases + "ICEBERG_GCS_CREDENTIAL_TYPE DEFAULT\n";
        String[][] cases = {
            {TestTables.run(kAliases), "942407"},
            {TestTables.runWithEnv(defaults, "GOOGLE_APPLICATION_CREDENTIALS", "/no/keyfile"),
                "942419"},
            {TestTables.runWithEnv(defaults, "GCE_METADATA_HOST", "127.0.0.1:1"), "942418"},
        };
        for (String[] c : cases) {
            assertTrue(c[0].startsWith("ERROR ICEBERG reader " + c[1] + ": "), c[0]);
        }
    }
}
