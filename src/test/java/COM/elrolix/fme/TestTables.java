package COM.elrolix.fme;

import COM.elrolix.stub.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;

import org.apache.iceberg.BaseTable;
import org.apache.iceberg.LocationProviders;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.TableMetadata;
import org.apache.iceberg.TableMetadataParser;
import org.apache.iceberg.TableOperations;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.data.parquet.GenericParquetWriter;
import org.apache.iceberg.hadoop.HadoopFileIO;
import org.apache.iceberg.io.DataWriter;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.LocationProvider;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.io.PositionOutputStream;
import org.apache.iceberg.parquet.Parquet;
import org.apache.iceberg.types.Types;

/** Test helpers: writes small Iceberg tables through any FileIO, and runs the host stand-in. */
final class TestTables {
    /**
     * Only id is required, so a row may leave every other column null, as the second written row
     * does; point is a struct whose x and y have field ids 10 and 11.
     */
    static final Schema kSchema = new Schema(
            Types.NestedField.required(1, "id", Types.IntegerType.get()),
            Types.NestedField.optional(2, "big", Types.LongType.get()),
            Types.NestedField.optional(3, "ratio", Types.DoubleType.get()),
            Types.NestedField.optional(4, "flag", Types.BooleanType.get()),
            Types.NestedField.optional(5, "name", Types.StringType.get()),
            Types.NestedField.optional(6, "price", Types.DecimalType.of(9, 2)),
            Types.NestedField.optional(7, "day", Types.DateType.get()),
            Types.NestedField.optional(8, "at", Types.TimestampType.withoutZone()),
            Types.NestedField.optional(9, "point", Types.StructType.of(
                    Types.NestedField.optional(10, "x", Types.DoubleType.get()),
                    Types.NestedField.optional(11, "y", Types.DoubleType.get()))));

    /** The schema feature of a {@link #kSchema} table, as the host stand-in prints it. */
    static final String kSchemaAttributes = "{fme_geometry{0}=fme_no_geom, id=fme_int32, "
            + "big=fme_int64, ratio=fme_real64, flag=fme_boolean, name=fme_buffer, "
            + "price=fme_decimal(9,2), day=fme_date, at=fme_datetime, point=fme_buffer}";

    /** The row features of a {@link #write} table with rows, as the host stand-in prints them. */
    static final String kRows = "{iceberg_type=iceberg_none, id=1, big=5000000000, ratio=0.5, "
            + "flag=true, name=a;b, price=12.30, day=20240229, at=20240229133005.123456, "
            + "point={\"x\":1.5,\"y\":null}}\n"
            + "Feature: %1$s {iceberg_type=iceberg_none, id=2}";

    private TestTables() {
    }

    /** Writes a {@link #kSchema} table at {@code location}: two rows, or none. */
    static void write(FileIO io, String location, boolean withRows) throws Exception {
        Ops ops = new Ops(io, location);
        // The first commit writes v1.metadata.json and a hint of 1; a table without rows stops
        // here with only that version and no snapshot.
        ops.commit(null, TableMetadata.newTableMetadata(
                kSchema, PartitionSpec.unpartitioned(), location, Map.of()));
        if (!withRows) {
            return;
        }
        // Only x is set, so y stays null, which kRows expects as "y":null.
        Record point = GenericRecord.create(kSchema.findType("point").asStructType());
        point.setField("x", 1.5);
        Record full = GenericRecord.create(kSchema);
        // Each pair sets one column of the full row. big exceeds the int range (5000000000 >
        // 2147483647), name holds a semicolon, price has two places to fit scale 2, day is a leap
        // day, and 123456000 ns prints as .123456.
        for (Object[] kv : new Object[][] {{"id", 1}, {"big", 5000000000L}, {"ratio", 0.5},
                {"flag", true}, {"name", "a;b"}, {"price", new BigDecimal("12.30")},
                {"day", LocalDate.of(2024, 2, 29)},
                {"at", LocalDateTime.of(2024, 2, 29, 13, 30, 5, 123456000)}, {"point", point}}) {
            full.setField((String) kv[0], kv[1]);
        }
        // Only the required id is set, so kRows shows this row as just id=2.
        Record sparse = GenericRecord.create(kSchema);
        sparse.setField("id", 2);
        // overwrite() lets a second write at the same location replace the old 0.parquet.
        DataWriter<Record> writer = Parquet.writeData(io.newOutputFile(location + "/data/0.parquet"))
                .schema(kSchema).createWriterFunc(GenericParquetWriter::create).overwrite()
                .withSpec(PartitionSpec.unpartitioned()).build();
        // The writer is closed before toDataFile, because Iceberg's DataWriter builds its DataFile
        // only on close.
        try (writer) {
            writer.write(full);
            writer.write(sparse);
        }
        // The append goes through Ops.commit again, so a table with rows ends at v2.metadata.json
        // with one snapshot.
        new BaseTable(ops, location).newAppend().appendFile(writer.toDataFile()).commit();
    }

    /** A FileIO on s3rver's bucket {@code warehouse}. */
    static FileIO s3IO() {
        return new HadoopFileIO(IcebergCommon.buildS3HadoopConfig(
                "EMBEDDED", "S3RVER", "S3RVER", null, "warehouse"));
    }

    /** Runs the host stand-in on a mapping file of these lines; what it printed. */
    static String run(String mapping, String... words) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make sure the bytes in out decode back to the same text below.
        Host.run(mappingFile(mapping), Arrays.asList(words), new PrintStream(out, true, "UTF-8"));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs the host stand-in in a new JVM with these environment variables; what it printed. */
    static String runWithEnv(String mapping, String... env) throws Exception {
        // The child uses this JVM's java and class path, so it finds Host and the reader. Its
        // stderr is discarded, so only what Host prints on stdout comes back.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), Host.class.getName(),
                mappingFile(mapping)).redirectError(ProcessBuilder.Redirect.DISCARD);
        // env alternates names and values, so it must have an even length. For example ("A", "1",
        // "B", "2") sets A=1 and B=2.
        for (int i = 0; i < env.length; i += 2) {
            builder.environment().put(env[i], env[i + 1]);
        }
        Process process = builder.start();
        // Stdout is read to its end before waitFor, so a child that prints a lot cannot stall on a
        // full pipe. The exit code is not looked at.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    /** A FileIO that keeps {@code scheme://bucket/path} in {@code root/bucket/path}. */
    static FileIO folderIO(File root) {
        return new FileIO() {
            private File file(String location) {
                URI uri = URI.create(location);
                return new File(root, uri.getAuthority() + uri.getPath());
            }

            @Override
            public InputFile newInputFile(String location) {
                return org.apache.iceberg.Files.localInput(file(location));
            }

            @Override
            public OutputFile newOutputFile(String location) {
                file(location).getParentFile().mkdirs();
                OutputFile local = org.apache.iceberg.Files.localOutput(file(location));
                return new OutputFile() {
                    @Override
                    public PositionOutputStream create() {
                        return local.create();
                    }

                    @Override
                    public PositionOutputStream createOrOverwrite() {
                        return local.createOrOverwrite();
                    }

                    @Override
                    public String location() {
                        return location;
                    }

                    @Override
                    public InputFile toInputFile() {
                        return local.toInputFile();
                    }
                };
            }

            @Override
            public void deleteFile(String location) {
                // The result of delete() is ignored, so deleting a missing file does nothing.
                file(location).delete();
            }
        };
    }

    /** A temporary mapping file of these lines. */
    static String mappingFile(String mapping) throws Exception {
        // The file is deleted only when the JVM exits, so it stays readable for the whole test,
        // including by runWithEnv's child JVM.
        Path file = Files.createTempFile("test", ".mapping");
        Files.writeString(file, mapping);
        file.toFile().deleteOnExit();
        return file.toString();
    }

    /** Table operations in the Hadoop layout: {@code metadata/v<N>.metadata.json} and its hint. */
    static final class Ops implements TableOperations {
        private final FileIO io_;
        private final String location_;
        /**
         * This is null until the first commit, and locationProvider reads its properties, so
         * commit must come first.
         */
        private TableMetadata current_;
        /**
         * This counts commits, and it names the next file v(version_+1).metadata.json.
         */
        private int version_;

        Ops(FileIO io, String location) {
            io_ = io;
            location_ = location;
        }

        @Override
        public TableMetadata current() {
            return current_;
        }

        @Override
        public TableMetadata refresh() {
            // Nothing is reread here; it returns the metadata of the last commit, which is held in
            // memory.
            return current_;
        }

        @Override
        public void commit(TableMetadata base, TableMetadata metadata) {
            String file = metadataFileLocation("v" + ++version_ + ".metadata.json");
            TableMetadataParser.overwrite(metadata, io_.newOutputFile(file));
            try (OutputStream hint = io_.newOutputFile(metadataFileLocation("version-hint.text"))
                    .createOrOverwrite()) {
                // The hint holds only the number, e.g. 2, which points Hadoop-layout readers to
                // v2.metadata.json.
                hint.write(String.valueOf(version_).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // commit declares no checked exceptions, so the I/O failure is wrapped.
                throw new RuntimeException(e);
            }
            current_ = TableMetadataParser.read(io_, file);
        }

        @Override
        public FileIO io() {
            return io_;
        }

        @Override
        public String metadataFileLocation(String fileName) {
            return location_ + "/metadata/" + fileName;
        }

        @Override
        public LocationProvider locationProvider() {
            return LocationProviders.locationsFor(location_, current_.properties());
        }
    }
}
