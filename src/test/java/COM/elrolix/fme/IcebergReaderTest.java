package COM.elrolix.fme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.stub.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The reader as the host stand-in runs it: open's rules, names, selection, and S3 on s3rver. */
class IcebergReaderTest {
    static final String kS3 = "ICEBERG_AWS_KEY_ID S3RVER\nICEBERG_AWS_KEY_SECRET S3RVER\n"
            + "ICEBERG_AWS_REGION us-east-1\n";
    static final String kAliases = "ICEBERG_TABLE_ALIASES "
            + "sales,s3://warehouse/test/sales;empty,s3a://warehouse/test/empty\n";
    static final String kNoGeometry = " {fme_geometry{0}=fme_no_geom}\n";

    @BeforeAll
    static void writeTables() throws Exception {
        TestTables.write(TestTables.s3IO(), "s3a://warehouse/test/sales", true);
        TestTables.write(TestTables.s3IO(), "s3a://warehouse/test/empty", false);
    }

    @Test
    void readsS3Tables() throws Exception {
        String out = TestTables.run(kAliases + kS3);
        assertTrue(out.contains("Schema feature: sales " + TestTables.kSchemaAttributes + "\n"
                + "INFORM ICEBERG reader 942402: Loaded table \"empty\" with 9 columns\n"
                + "Schema feature: empty " + TestTables.kSchemaAttributes + "\n"
                + "Feature: sales " + String.format(TestTables.kRows, "sales") + "\n"), out);
        assertTrue(out.endsWith("sales {iceberg_type=iceberg_none, id=2}\n"), out);
    }

    @Test
    void selectsTablesByNameInAnyCase() throws Exception {
        // Names only lists every alias and loads no table, whatever the DEF lines say.
        assertEquals("Schema feature: sales" + kNoGeometry + "Schema feature: empty" + kNoGeometry,
                TestTables.run(kAliases + kS3 + "ICEBERG_DEF Sales\n",
                        "RETRIEVE_ALL_TABLE_NAMES", "YES"));
        for (String out : new String[] {TestTables.run(kAliases + kS3, "IDs", "EMPTY"),
                TestTables.run(kAliases + kS3 + "ICEBERG_DEF Empty x\n")}) {
            assertTrue(out.contains("Schema feature: empty") && !out.contains("sales"), out);
        }
    }

    @Test
    void decodesParsableTextInAliases() throws Exception {
        assertEquals("Schema feature: a,b" + kNoGeometry, TestTables.run(
                "ICEBERG_TABLE_ALIASES a<comma>b,s3://b<u002F>t\n" + kS3,
                "RETRIEVE_ALL_TABLE_NAMES", "YES"));
    }

    @Test
    void openReportsBadSettings() throws Exception {
        String[][] cases = {
            {"ICEBERG_TABLE_ALIASES \n", "942403"},
            {"ICEBERG_TABLE_ALIASES a,file:///tmp/a\n", "942405"},
            {"ICEBERG_TABLE_ALIASES a,s3://b/a;c,gs://b/c\n", "942406"},
            {"ICEBERG_TABLE_ALIASES a,s3://b/a\nICEBERG_AWS_KEY_ID k\n", "942409"},
        };
        for (String[] c : cases) {
            String out = TestTables.run(c[0], "RETRIEVE_ALL_TABLE_NAMES", "YES");
            assertTrue(out.startsWith("ERROR ICEBERG reader " + c[1] + ": "), out);
        }
    }

    @Test
    void readAfterCloseFails() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        IFMEReader reader = Host.createReader(
                new Host.MappingFile(TestTables.mappingFile(kAliases + kS3)), new PrintStream(log));
        reader.open(new ArrayList<String>(List.of("")));
        reader.close();
        assertThrows(Exception.class, () -> reader.read(new Host.Feature()));
        assertTrue(log.toString().contains("ERROR ICEBERG reader 942410: "), log.toString());
    }
}
