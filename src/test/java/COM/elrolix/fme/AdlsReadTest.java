package COM.elrolix.fme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.storage.blob.BlobServiceClientBuilder;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.iceberg.io.FileIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ADLS Gen2 tables in Azurite through a connection string, and the credential rules. */
class AdlsReadTest {
    static final String kConnection = "DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;"
            + "AccountKey=Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/"
            + "KBHBeksoGMGw==;BlobEndpoint=http://127.0.0.1:10000/devstoreaccount1;";
    static final String kLake = "abfss://lake@devstoreaccount1.dfs.core.windows.net/t/";
    static final String kSettings = "ICEBERG_AZURE_CREDENTIAL_TYPE connection_string\n"
            + "ICEBERG_AZURE_CONNECTION_STRING " + kConnection + "\n";

    @BeforeAll
    static void writeTables() throws Exception {
        new BlobServiceClientBuilder().connectionString(kConnection).buildClient()
                .createBlobContainerIfNotExists("lake");
        FileIO io = IcebergCommon.newAdlsFileIO("devstoreaccount1",
                "devstoreaccount1.dfs.core.windows.net", IcebergCommon.resolveAzureCredentials(
                        null, "CONNECTION_STRING", null, null, kConnection), null, null, null);
        TestTables.write(io, kLake + "sales", true);
        try (OutputStream hint = io.newOutputFile(kLake + "bad/metadata/version-hint.text")
                .createOrOverwrite()) {
            hint.write("v1".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void readsWithConnectionString() throws Exception {
        String out = TestTables.run("ICEBERG_TABLE_ALIASES sales," + kLake + "sales\n" + kSettings);
        assertTrue(out.contains("Feature: sales " + String.format(TestTables.kRows, "sales")), out);
    }

    @Test
    void reportsBadCredentialsAndVersionHints() throws Exception {
        String aliases = "ICEBERG_TABLE_ALIASES a," + kLake + "sales\n";
        String[][] cases = {
            {aliases, "942415"},
            {aliases + "ICEBERG_AZURE_CREDENTIAL_TYPE CONNECTION_STRING\n", "942416"},
            {aliases + "ICEBERG_AZURE_CREDENTIAL_TYPE SAS\n", "942414"},
            {aliases + "ICEBERG_AZURE_CREDENTIAL_TYPE OAUTH\n", "942417"},
            {aliases + "ICEBERG_AZURE_CREDENTIAL_TYPE OAUTH\nICEBERG_AZURE_OAUTHCONNECTION x\n",
                "942408"},
            {"ICEBERG_TABLE_ALIASES bad," + kLake + "bad\n" + kSettings, "942413"},
        };
        for (String[] c : cases) {
            String out = TestTables.run(c[0]);
            assertTrue(out.startsWith("ERROR ICEBERG reader " + c[1] + ": "), out);
        }
    }
}
