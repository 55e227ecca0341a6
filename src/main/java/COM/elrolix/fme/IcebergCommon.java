package COM.elrolix.fme;

import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMESession;

import java.io.File;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.aws.glue.GlueCatalog;
import org.apache.iceberg.azure.adlsv2.ADLSFileIO;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.types.Type;
import org.apache.iceberg.types.Types;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

/**
 * What the Iceberg reader shares across storage providers: Iceberg-to-host type and value
 * mapping, and the Hadoop configurations, FileIOs and catalog clients for S3, GCS, ADLS Gen2
 * and AWS Glue.
 */
final class IcebergCommon {
    private static final DateTimeFormatter kDateFormat = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter kTimeFormat =
            DateTimeFormatter.ofPattern("HHmmss.SSSSSS");
    private static final DateTimeFormatter kDateTimeFormat =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss.SSSSSS");
    private static final ObjectMapper kJson = new ObjectMapper();

    private IcebergCommon() {
    }

    // -----------------------------------------------------------------------------------------
    // Types and values
    // -----------------------------------------------------------------------------------------

    /** The host attribute type for an Iceberg column type. */
    static String icebergTypeToFmeType(Type type) {
        switch (type.typeId()) {
            case BOOLEAN:
                return "fme_boolean";
            case INTEGER:
                return "fme_int32";
            case LONG:
                return "fme_int64";
            case FLOAT:
                return "fme_real32";
            case DOUBLE:
                return "fme_real64";
            case DECIMAL:
                Types.DecimalType decimal = (Types.DecimalType) type;
                return "fme_decimal(" + decimal.precision() + "," + decimal.scale() + ")";
            case DATE:
                return "fme_date";
            case TIME:
                return "fme_time";
            case TIMESTAMP:
            case TIMESTAMP_NANO:
                return "fme_datetime";
            case FIXED:
            case BINARY:
                return "fme_binarybuffer";
            default:
                // Strings and UUIDs, and struct/list/map columns as JSON text.
                return "fme_buffer";
        }
    }

    /**
     * Sets {@code value} on the feature under the field's name with the setter for its type;
     * temporal values in the host's date/time forms, decimals as plain text, nested values as
     * JSON text. A null value leaves the attribute unset.
     */
    static void setFeatureAttribute(IFMEFeature feature, Types.NestedField field, Object value)
            throws Exception {
        if (value == null) {
            return;
        }
        String name = field.name();
        switch (field.type().typeId()) {
            case BOOLEAN:
                feature.setBooleanAttribute(name, (Boolean) value);
                break;
            case INTEGER:
                feature.setInt32Attribute(name, (Integer) value);
                break;
            case LONG:
                feature.setInt64Attribute(name, (Long) value);
                break;
            case FLOAT:
                feature.setReal32Attribute(name, (Float) value);
                break;
            case DOUBLE:
                feature.setReal64Attribute(name, (Double) value);
                break;
            case DECIMAL:
                feature.setStringAttribute(name, ((BigDecimal) value).toPlainString());
                break;
            case DATE:
                feature.setStringAttribute(name, kDateFormat.format((LocalDate) value));
                break;
            case TIME:
                feature.setStringAttribute(name, kTimeFormat.format((LocalTime) value));
                break;
            case TIMESTAMP:
            case TIMESTAMP_NANO:
                if (value instanceof OffsetDateTime) {
                    OffsetDateTime odt = (OffsetDateTime) value;
                    String offset = odt.getOffset().getId();
                    feature.setStringAttribute(name, kDateTimeFormat.format(odt)
                            + ("Z".equals(offset) ? "+00:00" : offset));
                } else {
                    feature.setStringAttribute(name, kDateTimeFormat.format((LocalDateTime) value));
                }
                break;
            case FIXED:
            case BINARY:
                feature.setBinaryAttribute(name, toBytes(value));
                break;
            case STRUCT:
            case LIST:
            case MAP:
                feature.setStringAttribute(name,
                        kJson.writeValueAsString(toJsonValue(field.type(), value)));
                break;
            default:
                feature.setStringAttribute(name, value.toString());
        }
    }

    /** Marks a schema feature as having no geometry. */
    static void setNoGeometry(IFMEFeature feature) {
        feature.setStringAttribute("fme_geometry{0}", "fme_no_geom");
    }

    private static byte[] toBytes(Object value) {
        if (value instanceof ByteBuffer) {
            ByteBuffer buffer = ((ByteBuffer) value).duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return bytes;
        }
        return (byte[]) value;
    }

    /** A nested value as maps, lists and scalars that JSON writes as they read. */
    private static Object toJsonValue(Type type, Object value) {
        if (value == null) {
            return null;
        }
        if (type.isStructType()) {
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            for (Types.NestedField f : type.asStructType().fields()) {
                out.put(f.name(), toJsonValue(f.type(), ((Record) value).getField(f.name())));
            }
            return out;
        }
        if (type.isListType()) {
            List<Object> out = new ArrayList<Object>();
            for (Object element : (List<?>) value) {
                out.add(toJsonValue(type.asListType().elementType(), element));
            }
            return out;
        }
        if (type.isMapType()) {
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put(String.valueOf(e.getKey()),
                        toJsonValue(type.asMapType().valueType(), e.getValue()));
            }
            return out;
        }
        if (value instanceof ByteBuffer || value instanceof byte[]) {
            return toBytes(value);
        }
        return value instanceof Number || value instanceof Boolean ? value : value.toString();
    }

    // -----------------------------------------------------------------------------------------
    // Catalog mode and S3
    // -----------------------------------------------------------------------------------------

    /**
     * True when CATALOG_TYPE, or else CATALOGS_GROUP, names GLUE, unless the dataset is a
     * storage URL.
     */
    static boolean isGlueCatalogMode(String catalogsGroup, String catalogType, String dataset) {
        if (dataset != null && dataset.contains("://")) {
            return false;
        }
        String mode = catalogType != null && !catalogType.trim().isEmpty()
                ? catalogType : catalogsGroup;
        return mode != null && "GLUE".equalsIgnoreCase(mode.trim());
    }

    /**
     * S3A configuration: EMBEDDED keys, or else the AWS default credentials chain; a region is
     * pinned to {@code bucket}.
     */
    static Configuration buildS3HadoopConfig(String credentialType, String keyId, String secret,
            String region, String bucket) {
        Configuration conf = new Configuration();
        if ("EMBEDDED".equalsIgnoreCase(credentialType)) {
            conf.set("fs.s3a.aws.credentials.provider",
                    "org.apache.hadoop.fs.s3a.SimpleAWSCredentialsProvider");
            conf.set("fs.s3a.access.key", keyId);
            conf.set("fs.s3a.secret.key", secret);
        } else {
            conf.set("fs.s3a.aws.credentials.provider",
                    "software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider");
        }
        if (region != null && !region.isEmpty()) {
            conf.set("fs.s3a.bucket." + bucket + ".endpoint.region", region);
        }
        return conf;
    }

    // -----------------------------------------------------------------------------------------
    // Google Cloud Storage
    // -----------------------------------------------------------------------------------------

    /**
     * gcs-connector configuration: null credentials use application default credentials, a
     * path names a keyfile, and JSON text is a keyfile's content (written to a private
     * temporary file).
     */
    static Configuration buildGcsHadoopConfig(String credentials, String bucket)
            throws Exception {
        Configuration conf = new Configuration();
        if (credentials == null) {
            conf.set("fs.gs.auth.type", "APPLICATION_DEFAULT");
            return conf;
        }
        String keyfile = credentials;
        if (credentials.trim().startsWith("{")) {
            File file = Files.createTempFile("gcs-keyfile", ".json",
                    PosixFilePermissions.asFileAttribute(
                            PosixFilePermissions.fromString("rw-------"))).toFile();
            file.deleteOnExit();
            Files.write(file.toPath(), credentials.getBytes(StandardCharsets.UTF_8));
            keyfile = file.getPath();
        }
        conf.set("fs.gs.auth.type", "SERVICE_ACCOUNT_JSON_KEYFILE");
        conf.set("fs.gs.auth.service.account.json.keyfile", keyfile);
        return conf;
    }

    /** Where gcloud keeps application default credentials, or null when it cannot be named. */
    static String gcloudWellKnownCredentialsFile(Function<String, String> env, String osName,
            String userHome) {
        final String kFileName = "application_default_credentials.json";
        if (osName != null && osName.toLowerCase(Locale.ROOT).startsWith("windows")) {
            String appData = env.apply("APPDATA");
            return appData == null || appData.isEmpty()
                    ? null : appData + "\\gcloud\\" + kFileName;
        }
        String configDir = env.apply("CLOUDSDK_CONFIG");
        if (configDir == null || configDir.isEmpty()) {
            if (userHome == null || userHome.isEmpty()) {
                return null;
            }
            configDir = userHome + "/.config/gcloud";
        }
        return configDir + "/" + kFileName;
    }

    /** True when a GCE metadata server at {@code host} answers as one; false on any failure. */
    static boolean isGceMetadataServerReachable(String host, int timeoutMillis) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + "/")
                    .openConnection();
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.setRequestProperty("Metadata-Flavor", "Google");
            try {
                return conn.getResponseCode() == 200
                        && "Google".equals(conn.getHeaderField("Metadata-Flavor"));
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }

    // -----------------------------------------------------------------------------------------
    // Azure Data Lake Storage Gen2
    // -----------------------------------------------------------------------------------------

    /** Resolved ADLS Gen2 credentials: the type and the one value it uses. */
    static final class AzureCredentials {
        /** ACCOUNT_KEY, CONNECTION_STRING or OAUTH. */
        final String credentialType;
        final String accountKey;
        final String connectionString;
        final String oauthConnectionName;

        AzureCredentials(String credentialType, String accountKey, String connectionString,
                String oauthConnectionName) {
            this.credentialType = credentialType;
            this.accountKey = accountKey;
            this.connectionString = connectionString;
            this.oauthConnectionName = oauthConnectionName;
        }
    }

    /**
     * Resolves the credential type (ACCOUNT_KEY when absent) and requires its value; an unknown
     * type or a missing value is logged and thrown.
     */
    static AzureCredentials resolveAzureCredentials(IcebergLogger logger, String type,
            String accountKey, String oauthConnection, String connectionString)
            throws Exception {
        String credentialType = type == null || type.trim().isEmpty()
                ? "ACCOUNT_KEY" : type.trim().toUpperCase(Locale.ROOT);
        String value;
        int missingMessage;
        if ("ACCOUNT_KEY".equals(credentialType)) {
            value = accountKey;
            missingMessage = 942415;
        } else if ("CONNECTION_STRING".equals(credentialType)) {
            value = connectionString;
            missingMessage = 942416;
        } else if ("OAUTH".equals(credentialType)) {
            value = oauthConnection;
            missingMessage = 942417;
        } else {
            logger.logMessage(942414, 2, type);
            throw new Exception();
        }
        if (value == null || value.trim().isEmpty()) {
            logger.logMessage(missingMessage, 2);
            throw new Exception();
        }
        return new AzureCredentials(credentialType, accountKey, connectionString,
                oauthConnection);
    }

    /** Requires the session to resolve the named OAuth connection; else logs and throws. */
    static void validateOAuthConnection(IFMESession session, String name, IcebergLogger logger)
            throws Exception {
        oauthToken(session, name, logger);
    }

    private static String oauthToken(IFMESession session, String name, IcebergLogger logger)
            throws Exception {
        try {
            String token = session.fetchOAuthToken(name);
            if (token != null && !token.isEmpty()) {
                return token;
            }
            logger.logMessage(942408, 2, name, "no token");
        } catch (Exception e) {
            logger.logMessage(942408, 2, name, e.getMessage());
        }
        throw new Exception();
    }

    /**
     * An initialized ADLS FileIO for the account: shared key, a connection string's endpoint
     * and key or SAS token, or the session's OAuth token.
     */
    static FileIO newAdlsFileIO(String account, String accountAuthority,
            AzureCredentials credentials, String warehouseUrl, IFMESession session,
            IcebergLogger logger) throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        if ("CONNECTION_STRING".equals(credentials.credentialType)) {
            Map<String, String> parts = new HashMap<String, String>();
            for (String part : credentials.connectionString.split(";")) {
                String[] kv = part.split("=", 2);
                if (kv.length == 2) {
                    parts.put(kv[0].trim(), kv[1].trim());
                }
            }
            String endpoint = parts.get("BlobEndpoint");
            if (endpoint == null) {
                endpoint = parts.getOrDefault("DefaultEndpointsProtocol", "https") + "://"
                        + accountAuthority;
            }
            props.put("adls.connection-string." + accountAuthority, endpoint);
            if (parts.containsKey("SharedAccessSignature")) {
                props.put("adls.sas-token." + accountAuthority,
                        parts.get("SharedAccessSignature"));
            } else if (parts.containsKey("AccountKey")) {
                props.put("adls.auth.shared-key.account.name",
                        parts.getOrDefault("AccountName", account));
                props.put("adls.auth.shared-key.account.key", parts.get("AccountKey"));
            }
        } else if ("OAUTH".equals(credentials.credentialType)) {
            props.put("adls.token", oauthToken(session, credentials.oauthConnectionName, logger));
        } else {
            props.put("adls.auth.shared-key.account.name", account);
            props.put("adls.auth.shared-key.account.key", credentials.accountKey);
        }
        ADLSFileIO io = new ADLSFileIO();
        io.initialize(props);
        return io;
    }

    // -----------------------------------------------------------------------------------------
    // AWS Glue
    // -----------------------------------------------------------------------------------------

    /** An initialized Glue catalog; EMBEDDED keys serve both S3FileIO and the Glue client. */
    static GlueCatalog buildGlueCatalog(String credentialType, String keyId, String secret,
            String region, String catalogId) {
        Map<String, String> props = new HashMap<String, String>();
        if (region != null && !region.trim().isEmpty()) {
            props.put("client.region", region.trim());
        }
        if (catalogId != null) {
            props.put("glue.id", catalogId);
        }
        if ("EMBEDDED".equalsIgnoreCase(credentialType)) {
            props.put("s3.access-key-id", keyId);
            props.put("s3.secret-access-key", secret);
            props.put("client.credentials-provider", EmbeddedCredentialsProvider.class.getName());
            props.put("client.credentials-provider.access-key-id", keyId);
            props.put("client.credentials-provider.secret-access-key", secret);
        }
        GlueCatalog catalog = new GlueCatalog();
        catalog.initialize("glue", props);
        return catalog;
    }

    /** The Glue client's credentials provider for EMBEDDED keys. */
    public static final class EmbeddedCredentialsProvider implements AwsCredentialsProvider {
        private final AwsCredentials credentials_;

        private EmbeddedCredentialsProvider(AwsCredentials credentials) {
            credentials_ = credentials;
        }

        /** Called by the catalog with the {@code client.credentials-provider.*} settings. */
        public static EmbeddedCredentialsProvider create(Map<String, String> properties) {
            return new EmbeddedCredentialsProvider(AwsBasicCredentials.create(
                    properties.get("access-key-id"), properties.get("secret-access-key")));
        }

        @Override
        public AwsCredentials resolveCredentials() {
            return credentials_;
        }
    }
}
