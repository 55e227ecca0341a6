// Stand-in for the host application: it loads a mapping file, creates the reader by class name
// with the host's constructor arguments, runs one translation and prints each feature and log line.
package COM.elrolix.stub;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a translation: {@code Host MAPPING_FILE [WORD ...]}. The words follow the dataset as the
 * parameters of {@code open}, e.g. {@code RETRIEVE_ALL_TABLE_NAMES YES} or {@code IDs name}.
 * Named OAuth connections come from the system properties {@code fme.oauth.<name>=<token>}.
 */
public final class Host {
    private static final String kReaderClass = "COM.elrolix.fme.IcebergReader";
    private static final String kReaderType = "ICEBERG";
    private static final String[] kSeverities = {"INFORM", "WARN", "ERROR"};

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        System.exit(run(args[0], Arrays.asList(args).subList(1, args.length), System.out));
    }

    /** Runs one translation, printing to {@code out}; 0 when it succeeds, else 1. */
    public static int run(String mappingPath, List<String> words, PrintStream out)
            throws Exception {
        MappingFile mapping = new MappingFile(mappingPath);
        IFMEReader reader = createReader(mapping, out);
        ArrayList<String> parameters = new ArrayList<String>();
        String dataset = mapping.fetchString(kReaderType + "_DATASET");
        parameters.add(dataset == null ? "" : dataset);
        parameters.addAll(words);
        try {
            reader.open(parameters);
            IFMEFeature feature;
            while ((feature = reader.readSchema(new Feature())) != null) {
                out.println("Schema feature: " + feature);
            }
            // A host that asks for the table names alone reads no rows.
            while (!words.contains("RETRIEVE_ALL_TABLE_NAMES")
                    && (feature = reader.read(new Feature())) != null) {
                out.println("Feature: " + feature);
            }
            reader.close();
            return 0;
        } catch (Exception e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                out.println("Translation failed: " + t);
            }
            reader.abort();
            return 1;
        }
    }

    /** Creates the reader by class name, logging to {@code out}. */
    public static IFMEReader createReader(MappingFile mapping, PrintStream out) throws Exception {
        IFMELogFile log = (message, severity) -> out.println(kSeverities[severity] + " " + message);
        IFMESession session = name -> {
            String token = System.getProperty("fme.oauth." + name);
            if (token == null) {
                throw new Exception("Unknown OAuth connection '" + name + "'");
            }
            return token;
        };
        return (IFMEReader) Class.forName(kReaderClass)
                .getConstructor(String.class, String.class, IFMEMappingFile.class,
                        IFMELogFile.class, IFMESession.class)
                .newInstance(kReaderType, kReaderType, mapping, log, session);
    }

    // -----------------------------------------------------------------------------------------
    // Mapping file and feature
    // -----------------------------------------------------------------------------------------

    /** {@code KEY value} lines; {@code ICEBERG_DEF name ...} lines are DEF lines. */
    public static final class MappingFile implements IFMEMappingFile {
        private final Map<String, String> values_ = new HashMap<String, String>();
        private final List<ArrayList<String>> defLines_ = new ArrayList<ArrayList<String>>();

        public MappingFile(String path) throws Exception {
            for (String line : Files.readAllLines(Paths.get(path))) {
                String[] words = line.trim().split("\\s+");
                if (words[0].isEmpty() || words[0].startsWith("#")) {
                    continue;
                }
                if (words[0].equals(kReaderType + "_DEF")) {
                    defLines_.add(new ArrayList<String>(Arrays.asList(words)));
                } else {
                    values_.put(words[0], line.trim().substring(words[0].length()).trim());
                }
            }
        }

        @Override
        public String fetchString(String key) {
            return values_.get(key);
        }

        @Override
        public Iterator<ArrayList<String>> fetchDefLines() {
            return defLines_.iterator();
        }
    }

    /** A feature that keeps its type and its attributes in the order they were set. */
    public static final class Feature implements IFMEFeature {
        private String type_;
        private final Map<String, Object> attributes_ = new LinkedHashMap<String, Object>();

        @Override
        public void setFeatureType(String featureType) {
            type_ = featureType;
        }

        @Override
        public void setStringAttribute(String name, String value) {
            attributes_.put(name, value);
        }

        @Override
        public void setBooleanAttribute(String name, boolean value) {
            attributes_.put(name, value);
        }

        @Override
        public void setInt32Attribute(String name, int value) {
            attributes_.put(name, value);
        }

        @Override
        public void setInt64Attribute(String name, long value) {
            attributes_.put(name, value);
        }

        @Override
        public void setReal32Attribute(String name, float value) {
            attributes_.put(name, value);
        }

        @Override
        public void setReal64Attribute(String name, double value) {
            attributes_.put(name, value);
        }

        @Override
        public void setBinaryAttribute(String name, byte[] value) {
            // Stores the bytes as a hex string for printing, where a host feature keeps them as
            // bytes.
            attributes_.put(name, HexFormat.of().formatHex(value));
        }

        @Override
        public void setSequencedAttribute(String name, String value) {
            attributes_.put(name, value);
        }

        @Override
        public void dispose() {
            attributes_.clear();
        }

        @Override
        public String toString() {
            return type_ + " " + attributes_;
        }
    }
}
