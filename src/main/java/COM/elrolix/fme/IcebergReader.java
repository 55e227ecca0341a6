package COM.elrolix.fme;

import COM.elrolix.fme.pluginbuilder.IFMEMappingFile;
import COM.elrolix.fme.pluginbuilder.IFMEReader;
import COM.elrolix.fmeobjects.IFMEFeature;
import COM.elrolix.fmeobjects.IFMELogFile;
import COM.elrolix.fmeobjects.IFMESession;
import COM.elrolix.utility.FMEParsableTextUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.iceberg.BaseTable;
import org.apache.iceberg.Schema;
import org.apache.iceberg.StaticTableOperations;
import org.apache.iceberg.Table;
import org.apache.iceberg.aws.glue.GlueCatalog;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.IcebergGenerics;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.hadoop.HadoopFileIO;
import org.apache.iceberg.hadoop.HadoopTables;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.types.Types;

/**
 * Read Apache Iceberg tables from GCS, S3, or Azure Data Lake Storage Gen2 (ADLS2). Feature
 * types are either registered in the user's {@code TABLE_ALIASES}, each pointing at a table's
 * base URL (the directory whose children are {@code metadata/} and {@code data/}), or listed
 * from an AWS Glue catalog. One feature per row; column names/types come from
 * {@link IcebergCommon}, plus an {@code iceberg_type} attribute on every feature.
 */
public final class IcebergReader implements IFMEReader {

    // -----------------------------------------------------------------------------------------
    // Nested types
    // -----------------------------------------------------------------------------------------

    /** One feature type: user-assigned {@code alias} mapped to a directory {@code path}. */
    static final class TableSpec {
        final String alias;
        /**
         * Hadoop-load directory, no trailing slash. Null in Glue catalog-identifier mode --
         * see {@link #tableId}.
         */
        final String path;
        /**
         * The parent of {@link #path}, used as the Hadoop working directory for this table.
         * Null in Glue mode.
         */
        final String warehouseUrl;
        /** Catalog identifier for Glue mode; null in filesystem mode. */
        final TableIdentifier tableId;
        /** Loaded lazily on first schema/feature read so open() only validates config. */
        Table table;
        /**
         * Per-table Hadoop configuration used instead of the shared one -- set only for a
         * Glue table read through its own bucket's S3A configuration (see
         * {@link #adoptHadoopReadPath}).
         */
        Configuration hadoopConf;
        /** Per-table working directory for a Glue table pinned to a Hadoop read path. */
        String hadoopWarehouseUrl;
        /** The ADLS FileIO backing {@code table} in Azure mode (closed on close()). */
        FileIO fileIO;
        PreparedSchema preparedSchema;
        /** Open row scanner; closed/advanced across feature reads and across tables. */
        CloseableIterable<Record> iterable;
        Iterator<Record> iterator;

        TableSpec(String alias, String path) {
            this.alias = alias;
            // Strip trailing slashes so the derived parent URL is consistent.
            String p = path;
            while (p.endsWith("/")) {
                p = p.substring(0, p.length() - 1);
            }
            this.path = p;
            this.warehouseUrl = parentUrl(p);
            this.tableId = null;
        }

        TableSpec(String alias, TableIdentifier tableId) {
            this.alias = alias;
            this.path = null;
            this.warehouseUrl = null;
            this.tableId = tableId;
        }

        /** Parent of a directory URL, e.g. {@code gs://bkt/wh/db/sales -> gs://bkt/wh/db}. */
        private static String parentUrl(String p) {
            int schemeEnd = p.indexOf("://");
            int authorityStart = schemeEnd >= 0 ? schemeEnd + 3 : 0;
            int lastSlash = p.lastIndexOf('/');
            if (lastSlash <= authorityStart) {
                return p;  // degenerate URL with no path below the authority; keep as-is
            }
            return p.substring(0, lastSlash);
        }
    }

    /**
     * Per-feature-type schema cached after first load: stable column ordering, with
     * {@link IcebergCommon#icebergTypeToFmeType} invoked once per column at prepare time.
     */
    static final class PreparedSchema {
        final List<Column> columns;

        private PreparedSchema(List<Column> columns) {
            this.columns = Collections.unmodifiableList(columns);
        }

        static PreparedSchema from(Schema icebergSchema) {
            List<Column> cols = new ArrayList<Column>();
            for (Types.NestedField f : icebergSchema.columns()) {
                cols.add(new Column(f, f.name(), f.fieldId(), IcebergCommon.icebergTypeToFmeType(f.type())));
            }
            return new PreparedSchema(cols);
        }

        static final class Column {
            final Types.NestedField icebergField;
            final String name;
            final int icebergFieldId;
            final String fmeTypeString;

            Column(Types.NestedField f, String n, int id, String fme) {
                this.icebergField = f;
                this.name = n;
                this.icebergFieldId = id;
                this.fmeTypeString = fme;
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------------------------

    private final String readerTypeName_;
    private final String readerKeyword_;
    private final IFMEMappingFile mappingFile_;
    private final IcebergLogger logger_;
    private final IFMESession session_;
    /** {@link HadoopTables} client, bound to {@link #hadoopConf_}. */
    private HadoopTables hadoopTables_;
    /** Shared Hadoop configuration, built once in {@link #open}. */
    private Configuration hadoopConf_;
    /** True when this reader is in Azure (ADLS2) mode; set during open(). */
    private boolean isAzure_;
    /** Resolved connection info from {@link IcebergCommon}; set during open() in Azure mode. */
    private IcebergCommon.AzureCredentials azureCredentials_;
    private static final int kGceMetadataProbeTimeoutMillis = 1000;
    /** True when this reader is in Glue catalog-identifier mode. */
    private boolean isGlue_;
    /**
     * {@link GlueCatalog} client, built once in {@link #open} and reused per table;
     * doubles as the open-success marker checked before loading a table.
     */
    private GlueCatalog glueCatalog_;

    // AWS credentials captured in openGlueCatalog() so adoptHadoopReadPath() can build a
    // per-bucket S3A configuration for each Glue table.
    private String awsCredentialType_;
    private String awsAccessKey_;
    private String awsSecretKey_;
    private String awsRegion_;

    /** All feature types this reader knows, parsed from {@code TABLE_ALIASES} or the catalog. */
    private final List<TableSpec> tableSpecs_ = new ArrayList<TableSpec>();
    private int readCursor_ = 0;
    private int schemaCursor_ = 0;
    /** True when the FME workbench requested the feature type list via {@code RETRIEVE_ALL_TABLE_NAMES}. */
    private boolean retrieveNamesOnly_;
    /**
     * Feature types selected for this read operation: all explicitly referenced names, or all if
     * {@code RETRIEVE_ALL_TABLE_NAMES} is set. Populated in {@link #open}.
     */
    private final List<TableSpec> selectedSpecs_ = new ArrayList<TableSpec>();

    public IcebergReader(String readerTypeName, String readerKeyword,
            IFMEMappingFile mappingFile, IFMELogFile logFile, IFMESession session) {
        readerTypeName_ = readerTypeName;
        readerKeyword_ = readerKeyword;
        mappingFile_ = mappingFile;
        logger_ = new IcebergLogger(logFile, "ICEBERG reader");
        session_ = session;
    }

    // -----------------------------------------------------------------------------------------
    // open() -- resolve catalog config, parse TABLE_ALIASES, and select feature types.
    // -----------------------------------------------------------------------------------------
    @Override
    public void open(ArrayList<String> parameters) throws Exception {
        // Resolve the parameter prefix: the first candidate under which DATASET is set.
        String[] prefixCandidates = new String[] {
            readerKeyword_ != null ? readerKeyword_ + "_" : null,
            "_",
            "SOURCE_" + readerTypeName_.toUpperCase() + "_",
            readerTypeName_.toUpperCase() + "_",
            "",
        };

        String prefix = null;
        String dataset = null;
        for (String candidate : prefixCandidates) {
            if (candidate == null) {
                continue;
            }
            String probe = fetchOptionalString(candidate + "DATASET");
            if (probe != null && !probe.isEmpty()) {
                prefix = candidate;
                dataset = probe.trim();
                break;
            }
        }
        if (prefix == null) {
            // No DATASET key under any candidate prefix. If TABLE_ALIASES is present under any
            // prefix, this is a legitimate filesystem-mode invocation.
            for (String candidate : prefixCandidates) {
                if (candidate == null) {
                    continue;
                }
                String probe = fetchOptionalString(candidate + "TABLE_ALIASES");
                if (probe != null && !probe.isEmpty()) {
                    prefix = candidate;
                    break;
                }
            }
        }
        // With no DATASET and no TABLE_ALIASES, the "_" prefix is used; filesystem mode then fails
        // below for lack of aliases.
        if (prefix == null) {
            prefix = "_";
        }

        // Glue catalog-identifier mode: an Iceberg catalog is configured instead of a
        // filesystem warehouse, and feature-type names are Glue table identifiers rather
        // than directory URLs.
        isGlue_ = IcebergCommon.isGlueCatalogMode(
                fetchOptionalString(prefix + "CATALOGS_GROUP"),
                fetchOptionalString(prefix + "CATALOG_TYPE"),
                dataset);
        // Glue mode has no alias table; its feature types come from openGlueCatalog.
        if (!isGlue_) {
            parseTableAliases(fetchOptionalString(prefix + "TABLE_ALIASES"), tableSpecs_);
            if (tableSpecs_.isEmpty()) {
                // No table aliases configured.
                logger_.logMessage(942403, 2);
                throw new Exception();
            }
        }

        // Select which feature types this open will read: RETRIEVE_ALL_TABLE_NAMES=YES retrieves
        // all table names; IDs/+ID select by name; otherwise the mapping file's DEF lines name
        // the feature types.
        boolean retrieveAllNames = false;
        List<String> reqNames = new ArrayList<String>();
        if (parameters != null) {
            // Parameters are scanned as key/value pairs starting at index 1, so the last element
            // is only ever a value.
            for (int i = 1; i + 1 < parameters.size(); i++) {
                String key = parameters.get(i);
                if ("RETRIEVE_ALL_TABLE_NAMES".equals(key)
                        && "YES".equalsIgnoreCase(parameters.get(i + 1))) {
                    retrieveAllNames = true;
                } else if ("IDs".equals(key) || "+ID".equals(key)) {
                    reqNames.add(parameters.get(i + 1));
                }
            }
        }
        // DEF lines are consulted only when the parameters neither ask for all names nor name
        // tables; index 1 of a DEF line is the feature type name.
        if (!retrieveAllNames && reqNames.isEmpty()) {
            Iterator<ArrayList<String>> deflines = mappingFile_.fetchDefLines();
            while (deflines.hasNext()) {
                ArrayList<String> defline = deflines.next();
                if (defline.size() > 1) {
                    reqNames.add(defline.get(1));
                }
            }
        }
        // In Glue catalog-identifier mode the feature-type names are not known here: the
        // selection is deferred to openGlueCatalog().
        if (!isGlue_) {
            // With no selection by parameter or DEF line, every alias is read.
            if (retrieveAllNames || reqNames.isEmpty()) {
                selectedSpecs_.addAll(tableSpecs_);
            } else {
                Map<String, TableSpec> byFolded = new HashMap<String, TableSpec>();
                for (TableSpec spec : tableSpecs_) {
                    // putIfAbsent keeps the first alias when two differ only by case, so later
                    // duplicates can never be selected.
                    byFolded.putIfAbsent(spec.alias.toLowerCase(Locale.ROOT), spec);
                }
                for (String reqName : reqNames) {
                    String folded = foldFeatureTypeName(reqName);
                    TableSpec spec = byFolded.get(folded);
                    // A requested name that matches no alias is silently dropped; a name requested
                    // twice is selected once.
                    if (spec != null && !selectedSpecs_.contains(spec)) {
                        selectedSpecs_.add(spec);
                    }
                }
            }
        }

        // Stored before the Glue branch returns, so name-only schema reads work in every mode.
        retrieveNamesOnly_ = retrieveAllNames;
        if (isGlue_) {
            openGlueCatalog(prefix, retrieveAllNames, reqNames);
            return;
        }

        // Validate every path once: detect mixed-provider URLs and require cloud storage URIs
        // (gs://, s3a/s3://, abfs://|abfss://). Read-only scheme string check  --  no
        // FileSystem created.
        String agreedScheme = null;
        for (TableSpec spec : tableSpecs_) {
            URI uri;
            try {
                uri = new URI(spec.path);
            } catch (Exception e) {
                logger_.logMessage(942404, 2, spec.path);
                throw new Exception(e);
            }
            String scheme = uri.getScheme();
            if (scheme == null
                    || !("gs".equalsIgnoreCase(scheme) || "s3a".equalsIgnoreCase(scheme)
                            || "s3".equalsIgnoreCase(scheme) || "abfs".equalsIgnoreCase(scheme)
                            || "abfss".equalsIgnoreCase(scheme))) {
                logger_.logMessage(942405, 2, spec.path);
                throw new Exception();
            }
            if (agreedScheme == null) {
                agreedScheme = scheme;
            } else if (!agreedScheme.equalsIgnoreCase(scheme)) {
                logger_.logMessage(942406, 2, agreedScheme, scheme);
                throw new Exception();
            }
        }

        // Dispatch on the agreed scheme: abfs(s) selects Azure mode; everything else goes
        // through the Hadoop bridge. The first table's authority names the bucket for the
        // shared Hadoop config.
        boolean isGcs = "gs".equalsIgnoreCase(agreedScheme);
        boolean isAzure = "abfs".equalsIgnoreCase(agreedScheme)
                || "abfss".equalsIgnoreCase(agreedScheme);
        // Safe because an empty tableSpecs_ was rejected above; only the first table's bucket gets
        // the base Hadoop config.
        URI firstUri = new URI(tableSpecs_.get(0).path);
        String bucket = firstUri.getAuthority();

        if (isGcs) {
            // Resolve GCS credentials from DEFAULT (application default credentials)
            // or SERVICE_ACCOUNT (keyfile content).
            String credentialType = fetchOptionalString(prefix + "GCS_CREDENTIAL_TYPE");
            if ("DEFAULT".equalsIgnoreCase(credentialType)) {
                hadoopConf_ = IcebergCommon.buildGcsHadoopConfig(resolveGcsDefaultCredentials(), bucket);
            } else {
                // SERVICE_ACCOUNT, also used when GCS_CREDENTIAL_TYPE is absent.
                String rawKeyfile = fetchOptionalString(prefix + "GCS_SERVICE_ACCOUNT_JSON");
                if (rawKeyfile == null || rawKeyfile.trim().isEmpty()) {
                    logger_.logMessage(942407, 2);
                    throw new Exception();
                }
                String keyfileText = resolveGcsKeyfile(rawKeyfile);
                hadoopConf_ = IcebergCommon.buildGcsHadoopConfig(keyfileText, bucket);
            }
        } else if (isAzure) {
            isAzure_ = true;
            if ("abfs".equalsIgnoreCase(agreedScheme)) {
                logger_.logMessage(942401, 1);
            }
            // Resolve ADLS2 credentials from the dialog; the OAuth connection name is decoded
            // from FME parsable text.
            String azureCredentialType = fetchOptionalString(prefix + "AZURE_CREDENTIAL_TYPE");
            String azureAccountKey = fetchOptionalString(prefix + "AZURE_ACCOUNT_KEY");
            String azureOAuthConnection = decodeOptional(
                    fetchOptionalString(prefix + "AZURE_OAUTHCONNECTION"));
            String azureConnectionString = fetchOptionalString(prefix + "AZURE_CONNECTION_STRING");
            azureCredentials_ = IcebergCommon.resolveAzureCredentials(logger_,
                    azureCredentialType, azureAccountKey, azureOAuthConnection,
                    azureConnectionString);
            // An OAuth connection that cannot be resolved fails here rather than at file open.
            if ("OAUTH".equals(azureCredentials_.credentialType)) {
                IcebergCommon.validateOAuthConnection(session_,
                        azureCredentials_.oauthConnectionName, logger_);
            }
        } else {
            // Resolve S3 credentials and region.
            String rawCredentialType = fetchOptionalString(prefix + "AWS_CREDENTIAL_TYPE");
            if (rawCredentialType == null || rawCredentialType.isEmpty()) {
                // Absent credential type is treated as EMBEDDED.
                rawCredentialType = "EMBEDDED";
            }
            String awsKeyId = fetchOptionalString(prefix + "AWS_KEY_ID");
            String awsKeySecret = fetchOptionalString(prefix + "AWS_KEY_SECRET");
            String awsRegion = fetchOptionalString(prefix + "AWS_REGION");
            // EMBEDDED requires both keys.
            if ("EMBEDDED".equalsIgnoreCase(rawCredentialType)
                    && (awsKeyId == null || awsKeyId.isEmpty()
                            || awsKeySecret == null || awsKeySecret.isEmpty())) {
                logger_.logMessage(942409, 2);
                throw new Exception();
            }
            hadoopConf_ = IcebergCommon.buildS3HadoopConfig(rawCredentialType, awsKeyId,
                    awsKeySecret, awsRegion, bucket);
            // Filesystem mode may name several buckets: pin each additional bucket to the
            // configured region.
            if (awsRegion != null && !awsRegion.isEmpty()) {
                // The first bucket is pre-added because buildS3HadoopConfig already handled it;
                // LinkedHashSet.add also skips buckets seen earlier so each is set once.
                LinkedHashSet<String> pinned = new LinkedHashSet<String>();
                pinned.add(bucket);
                for (int i = 1; i < tableSpecs_.size(); i++) {
                    String host = new URI(tableSpecs_.get(i).path).getHost();
                    if (host != null && !host.isEmpty() && pinned.add(host)) {
                        hadoopConf_.set(
                                "fs.s3a.bucket." + host + ".endpoint.region", awsRegion);
                    }
                }
            }
        }
        // HadoopTables is Hadoop-backend-only; in Azure mode each table is loaded through its
        // own {@code StaticTableOperations}/FileIO pair in {@link #ensureSchemaPrepared}.
        if (!isAzure_) {
            hadoopTables_ = new HadoopTables(hadoopConf_);
        }
    }

    // -----------------------------------------------------------------------------------------
    // Google Cloud Storage helpers (credential preflight / keyfile normalization)
    // -----------------------------------------------------------------------------------------

    /**
     * Preflight credential resolution for the GCS {@code DEFAULT} branch, checking in order
     * the {@code GOOGLE_APPLICATION_CREDENTIALS} env var, the gcloud well-known credentials
     * file, and the GCE metadata server.
     *
     * @return the gcloud well-known keyfile path when it exists, otherwise {@code null} to let
     *         the connector discover credentials itself.
     * @throws Exception (already logged) when an explicit {@code GOOGLE_APPLICATION_CREDENTIALS}
     *           path does not point at an existing file, or when no credentials file is found
     *           and the metadata server is not reachable.
     */
    private String resolveGcsDefaultCredentials() throws Exception {
        String envKeyfile = System.getenv("GOOGLE_APPLICATION_CREDENTIALS");
        // An explicit credentials variable takes precedence: when set, it must name an existing
        // file and later sources are not tried.
        if (envKeyfile != null && !envKeyfile.isEmpty()) {
            if (!new File(envKeyfile).isFile()) {
                logger_.logMessage(942419, 2, envKeyfile);
                throw new Exception();
            }
            return null;
        }
        String gcloudWellKnownPath = IcebergCommon.gcloudWellKnownCredentialsFile(
                System::getenv, System.getProperty("os.name"), System.getProperty("user.home"));
        if (gcloudWellKnownPath != null && new File(gcloudWellKnownPath).isFile()) {
            return gcloudWellKnownPath;
        }
        // No env var and no gcloud file: require a reachable metadata server, which may be
        // overridden via GCE_METADATA_HOST.
        String metadataHostOverride = System.getenv("GCE_METADATA_HOST");
        String metadataHost = (metadataHostOverride == null || metadataHostOverride.isEmpty())
                ? "metadata.google.internal" : metadataHostOverride;
        if (!IcebergCommon.isGceMetadataServerReachable(metadataHost, kGceMetadataProbeTimeoutMillis)) {
            logger_.logMessage(942418, 2);
            throw new Exception();
        }
        return null;
    }

    /** Strips surrounding single/double quotes from keyfile content. */
    private String resolveGcsKeyfile(String rawKeyfile) {
        String s = rawKeyfile.trim();
        // Quotes are stripped only when the same quote character opens and closes the text, and
        // only one pair is removed.
        if (s.length() >= 2
                && ((s.startsWith("\"") && s.endsWith("\""))
                || (s.startsWith("'") && s.endsWith("'")))) {
            s = s.substring(1, s.length() - 1).trim();
        }
        return s;
    }

    // -----------------------------------------------------------------------------------------
    // Glue catalog-identifier mode
    // -----------------------------------------------------------------------------------------

    /**
     * Build the Glue client and enumerate the read selection: the requested names (parsed as
     * Glue table identifiers), or otherwise all tables in the configured Glue database, or
     * in every namespace when no database is configured.
     */
    private void openGlueCatalog(String prefix, boolean retrieveAllNames,
                    List<String> reqNames) throws Exception {
        String awsCredentialType = fetchOptionalString(prefix + "AWS_CREDENTIAL_TYPE");
        if (awsCredentialType == null || awsCredentialType.isEmpty()) {
            awsCredentialType = "EMBEDDED";
        }
        String awsKeyId = fetchOptionalString(prefix + "AWS_KEY_ID");
        String awsKeySecret = fetchOptionalString(prefix + "AWS_KEY_SECRET");
        String awsRegion = fetchOptionalString(prefix + "AWS_REGION");
        awsCredentialType_ = awsCredentialType;
        awsAccessKey_ = awsKeyId;
        awsSecretKey_ = awsKeySecret;
        awsRegion_ = awsRegion;
        if ("EMBEDDED".equalsIgnoreCase(awsCredentialType)) {
            if (awsKeyId == null || awsKeyId.isEmpty()
                    || awsKeySecret == null || awsKeySecret.isEmpty()) {
                logger_.logMessage(942409, 2);
                throw new Exception();
            }
            // EMBEDDED mode must name the region in AWS_REGION.
            if (awsRegion == null || awsRegion.trim().isEmpty()) {
                logger_.logMessage(942422, 2);
                throw new Exception();
            }
        }
        String glueDatabase = trimToNull(fetchOptionalString(prefix + "GLUE_DATABASE"));
        String glueCatalogId = trimToNull(fetchOptionalString(prefix + "GLUE_CATALOG_ID"));
        glueCatalog_ = IcebergCommon.buildGlueCatalog(awsCredentialType, awsKeyId, awsKeySecret,
                awsRegion, glueCatalogId);

        // Requested names become Glue identifiers directly, folded to lower case and deduplicated;
        // an empty name is skipped.
        if (!retrieveAllNames && !reqNames.isEmpty()) {
            LinkedHashSet<String> seen = new LinkedHashSet<String>();
            for (String reqName : reqNames) {
                String name = foldFeatureTypeName(reqName);
                if (!name.isEmpty() && seen.add(name)) {
                    TableSpec spec = new TableSpec(name, parseGlueTableName(name));
                    tableSpecs_.add(spec);
                    selectedSpecs_.add(spec);
                }
            }
        }
        // Also reached when every requested name folded to empty, which then lists the whole
        // catalog.
        if (selectedSpecs_.isEmpty()) {
            // Nothing selected by name: enumerate the catalog itself.
            try {
                List<Namespace> namespaces = glueDatabase != null
                        ? Collections.singletonList(Namespace.of(glueDatabase))
                        : glueCatalog_.listNamespaces();
                for (Namespace namespace : namespaces) {
                    for (TableIdentifier id : glueCatalog_.listTables(namespace)) {
                        // The alias is namespace.table, the same dotted form that
                        // parseGlueTableName accepts for requested names.
                        tableSpecs_.add(new TableSpec(
                                id.namespace().toString() + "." + id.name(), id));
                    }
                }
            } catch (Exception e) {
                logger_.logMessage(942423, 2, String.valueOf(e.getMessage()));
                throw new Exception(e);
            }
            selectedSpecs_.addAll(tableSpecs_);
        }
    }

    /** Parse a Glue table identifier: dotted {@code namespace.table} form required. */
    private TableIdentifier parseGlueTableName(String name) throws Exception {
        TableIdentifier id = null;
        try {
            id = TableIdentifier.parse(name);
        } catch (Exception ignored) {
            // malformed identifier strings reach the user-facing error below
        }
        // TableIdentifier.parse may accept a bare table name; without a namespace the Glue lookup
        // cannot be made, so it is rejected.
        if (id == null || !id.hasNamespace()) {
            logger_.logMessage(942420, 2, name);
            throw new Exception();
        }
        return id;
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    @Override
    public void abort() throws Exception {
        close();
    }

    @Override
    public void close() throws Exception {
        // Every spec is reset, not only the selected ones, so state loaded through any path is
        // released; each close failure is ignored so later resources still close.
        for (TableSpec spec : tableSpecs_) {
            if (spec.iterable != null) {
                try {
                    spec.iterable.close();
                } catch (Exception ignored) {
                    // best-effort during close
                }
                spec.iterable = null;
            }
            spec.iterator = null;
            spec.table = null;
            if (spec.fileIO != null) {
                try {
                    spec.fileIO.close();
                } catch (Exception ignored) {
                    // best-effort during close
                }
                spec.fileIO = null;
            }
            spec.preparedSchema = null;
        }
        if (glueCatalog_ != null) {
            try {
                glueCatalog_.close();
            } catch (Exception ignored) {
                // best-effort during close
            }
            glueCatalog_ = null;
        }
        hadoopTables_ = null;
        hadoopConf_ = null;
    }

    @Override
    public IFMEFeature read(IFMEFeature feature) throws Exception {
        IFMEFeature featToReturn = null;
        try {
            featToReturn = readHelper(feature);
        } finally {
            // A null result (end of data) or an exception also disposes the caller's feature; only
            // a feature returned to the caller survives.
            if (featToReturn != feature) {
                feature.dispose();  // Ensure we don't leak feature objects
            }
        }
        return featToReturn;
    }

    private IFMEFeature readHelper(IFMEFeature feature) throws Exception {
        while (readCursor_ < selectedSpecs_.size()) {
            TableSpec spec = selectedSpecs_.get(readCursor_);
            ensureSchemaPrepared(spec);

            if (spec.iterator == null) {
                // Point this table's Hadoop I/O at its own warehouse. A Glue table without a
                // Hadoop read path needs no working-directory pin.
                if (!isAzure_ && !isGlue_) {
                    pinWorkingDirectory(spec);          // filesystem mode
                } else if (spec.hadoopWarehouseUrl != null) {
                    pinWorkingDirectory(spec.hadoopWarehouseUrl, spec.hadoopConf); // Glue mode
                }
                spec.iterable = IcebergGenerics.read(spec.table).build();
                spec.iterator = spec.iterable.iterator();
            }

            // A table with no rows falls through to the exhaustion branch at once, so empty tables
            // add no features and the loop moves on to the next table within one read call.
            if (spec.iterator.hasNext()) {
                Record record = spec.iterator.next();
                feature.setFeatureType(spec.alias);
                // Always stamp {@code iceberg_type} on every emitted feature.
                feature.setStringAttribute("iceberg_type", "iceberg_none");
                for (PreparedSchema.Column col : spec.preparedSchema.columns) {
                    // Values are looked up by column name, in the order fixed by PreparedSchema,
                    // which matches the order of the sequenced attributes emitted by readSchema.
                    Object value = record.getField(col.name);
                    IcebergCommon.setFeatureAttribute(feature, col.icebergField, value);
                }
                return feature;
            }

            // Current table is exhausted; advance to the next and continue the loop so we
            // try to read the first feature of the next table (or return null past the last).
            try { spec.iterable.close(); } catch (Exception ignored) { /* best-effort */ }
            spec.iterable = null;
            spec.iterator = null;
            readCursor_++;
        }
        return null;  // list exhausted
    }

    @Override
    public IFMEFeature readSchema(IFMEFeature feature) throws Exception {
        IFMEFeature featToReturn = null;
        try {
            featToReturn = readSchemaHelper(feature);
        } finally {
            if (featToReturn != feature) {
                feature.dispose();  // Ensure we don't leak feature objects
            }
        }
        return featToReturn;
    }

    private IFMEFeature readSchemaHelper(IFMEFeature feature) throws Exception {
        if (schemaCursor_ >= selectedSpecs_.size()) {
            return null;
        }
        TableSpec spec = selectedSpecs_.get(schemaCursor_);
        // Name-only retrieval never loads the table, so listing feature types needs no storage or
        // catalog access beyond open().
        if (retrieveNamesOnly_) {
            schemaCursor_++;
            feature.setFeatureType(spec.alias);
            IcebergCommon.setNoGeometry(feature);
            return feature;
        }
        ensureSchemaPrepared(spec);

        // The cursor advances only after the schema loads, so a failed load leaves the cursor on
        // the same table.
        schemaCursor_++;
        feature.setFeatureType(spec.alias);
        IcebergCommon.setNoGeometry(feature);
        for (PreparedSchema.Column col : spec.preparedSchema.columns) {
            feature.setSequencedAttribute(col.name, col.fmeTypeString);
        }
        return feature;
    }

    private void ensureSchemaPrepared(TableSpec spec) throws Exception {
        if (spec.preparedSchema != null) {
            return;
        }
        // Glue mode needs the catalog client; Hadoop filesystem mode needs both HadoopTables and
        // the shared config; Azure mode builds its FileIO per table, so nothing is required here.
        // After close() the cleared fields make any further read fail with this message instead of
        // a null dereference.
        boolean gated = isGlue_ ? glueCatalog_ == null
                : !isAzure_ && (hadoopTables_ == null || hadoopConf_ == null);
        if (gated) {
            logger_.logMessage(942410, 2);
            throw new Exception();
        }
        try {
            if (isGlue_) {
                spec.table = glueCatalog_.loadTable(spec.tableId);
                adoptHadoopReadPath(spec);
            } else if (isAzure_) {
                loadAzureTable(spec);
            } else {
                // Pin the working directory to the table's warehouse before loading.
                pinWorkingDirectory(spec);
                spec.table = hadoopTables_.load(spec.path);
            }
            spec.preparedSchema = PreparedSchema.from(spec.table.schema());
            logger_.logMessage(942402, 0, spec.alias, spec.preparedSchema.columns.size());
        } catch (Exception e) {
            if (isGlue_) {
                logger_.logMessage(942421, 2, spec.alias);
            } else {
                logger_.logMessage(942411, 2, spec.path);
            }
            throw new Exception(e);
        }
    }

    // -----------------------------------------------------------------------------------------
    // Azure mode helpers
    // -----------------------------------------------------------------------------------------

    /**
     * Load an Azure-mode table through an ADLS FileIO. The table's current
     * {@code metadata/v<n>.metadata.json} is resolved by reading the version hint
     * ({@code metadata/version-hint.text}) through the same FileIO, then loaded statically.
     * The opened FileIO is retained on the spec and closed in {@link #close()}.
     */
    private void loadAzureTable(TableSpec spec) throws Exception {
        URI specUri = new URI(spec.path);
        String accountAuthority = specUri.getHost();
        // The account is the first host label, e.g. acct.dfs.core.windows.net -> acct; a host with
        // no dot is used whole.
        String account = accountAuthority == null ? null
                : (accountAuthority.contains(".")
                        ? accountAuthority.substring(0, accountAuthority.indexOf('.'))
                        : accountAuthority);
        if (account == null || account.isEmpty()) {
            logger_.logMessage(942412, 2, spec.path);
            throw new Exception();
        }

        FileIO io = IcebergCommon.newAdlsFileIO(account, accountAuthority, azureCredentials_,
                spec.warehouseUrl, session_, logger_);
        try {
            String versionHintLocation = spec.path + "/metadata/version-hint.text";
            String versionHint;
            try (InputStream in = io.newInputFile(versionHintLocation).newStream()) {
                versionHint = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            // The hint must be a plain decimal version, e.g. "3" gives metadata/v3.metadata.json;
            // anything else, including an empty file, is rejected before a path is built from it.
            if (!versionHint.matches("\\d+")) {
                logger_.logMessage(942413, 2, versionHint, spec.path);
                throw new Exception();
            }
            String metadataLocation = spec.path + "/metadata/v" + versionHint + ".metadata.json";
            spec.table = new BaseTable(
                    new StaticTableOperations(metadataLocation, io), spec.alias);
            spec.fileIO = io;
        } catch (Exception e) {
            // The FileIO is owned by the spec only after a successful load; on any failure it is
            // closed here so close() never sees a half-built table.
            try {
                io.close();
            } catch (Exception ignored) {
                // best-effort during error unwind; the original failure is what matters
            }
            throw e;
        }
    }

    /** Sets the shared configuration's filesystem working directory to the table's warehouse. */
    private void pinWorkingDirectory(TableSpec spec) throws Exception {
        pinWorkingDirectory(spec.warehouseUrl, hadoopConf_);
    }

    /** Sets the working directory of the filesystem for {@code warehouseUrl} to that URL. */
    private static void pinWorkingDirectory(String warehouseUrl, Configuration conf)
            throws Exception {
        FileSystem fs = FileSystem.get(new URI(warehouseUrl), conf);
        fs.setWorkingDirectory(new Path(warehouseUrl));
    }

    /**
     * Rebinds a Glue table to Hadoop I/O when its location converts to an S3A read path: a
     * fresh config for the table's bucket, with {@code fs.s3.impl} set so an {@code s3://}
     * location reads through S3A too. Otherwise the table stays on its default FileIO.
     */
    private void adoptHadoopReadPath(TableSpec spec) throws Exception {
        // Only a BaseTable exposes its current metadata file location, so any other Table type
        // stays on its default FileIO.
        HadoopReadTarget target = spec.table instanceof BaseTable
                ? resolveHadoopReadTarget(spec.table.location(),
                        ((BaseTable) spec.table).operations().current().metadataFileLocation())
                : null;
        if (target == null) {
            // Leave the table on its default FileIO.
            logger_.logMessage(942425, 1, spec.alias, spec.table.location());
            return;
        }
        logger_.logMessage(942424, 0, spec.alias, spec.table.location(),
                target.metadataLocation, target.warehouseUrl);
        // AWS keys/region are reused from openGlueCatalog()
        Configuration conf = IcebergCommon.buildS3HadoopConfig(awsCredentialType_, awsAccessKey_, awsSecretKey_, awsRegion_,
                target.bucket);
        conf.set("fs.s3.impl", "org.apache.hadoop.fs.s3a.S3AFileSystem");
        spec.hadoopConf = conf;
        spec.hadoopWarehouseUrl = target.warehouseUrl;
        pinWorkingDirectory(target.warehouseUrl, conf);
        // Load from the current metadata file through HadoopFileIO.
        spec.table = new BaseTable(new StaticTableOperations(target.metadataLocation, new HadoopFileIO(conf)), spec.alias);
    }

    /** A Hadoop read path derived from a Glue table's current metadata. */
    static final class HadoopReadTarget {
        final String metadataLocation;
        final String warehouseUrl;
        final String bucket;

        HadoopReadTarget(String metadataLocation, String warehouseUrl, String bucket) {
            this.metadataLocation = metadataLocation;
            this.warehouseUrl = warehouseUrl;
            this.bucket = bucket;
        }
    }

    /**
     * Derive a Hadoop read path for an S3A table, or null when neither location is an
     * {@code s3a://} URL. The warehouse is the parent of the table location; a table location
     * that is not {@code s3a://} falls back to the directory containing the metadata file's
     * {@code metadata/} folder.
     */
    static HadoopReadTarget resolveHadoopReadTarget(String tableLocation,
            String metadataFileLocation) {
        String metadataLocation = normalizeS3Scheme(metadataFileLocation);
        String location = normalizeS3Scheme(tableLocation);
        // Trailing slashes would make parentUrl return the table directory itself instead of its
        // parent.
        while (location.endsWith("/")) {
            location = location.substring(0, location.length() - 1);
        }
        if (!location.startsWith("s3a://")) {
            int metaDir = metadataLocation.lastIndexOf("/metadata/");
            if (!metadataLocation.startsWith("s3a://") || metaDir < 0) {
                return null;
            }
            location = metadataLocation.substring(0, metaDir);
        }
        String warehouseUrl = TableSpec.parentUrl(location);
        String afterScheme = location.substring("s3a://".length());
        int firstSlash = afterScheme.indexOf('/');
        String bucket = firstSlash >= 0 ? afterScheme.substring(0, firstSlash) : afterScheme;
        return new HadoopReadTarget(metadataLocation, warehouseUrl, bucket);
    }

    @Override
    public void setConstraints(IFMEFeature feature) throws Exception {
        // Constraints are not supported.
    }

    @Override
    public int id() {
        return 0;
    }

    @Override
    public boolean spatialEnabled() throws Exception {
        return false;
    }

    @Override
    public boolean getProperties(String propertyCategory, ArrayList<String> values)
            throws Exception {
        return false;
    }

    // -----------------------------------------------------------------------------------------
    // Static helpers
    // -----------------------------------------------------------------------------------------

    /**
     * Parses the TABLE_ALIASES string: {@code alias,path} rows separated by {@code ;}, each
     * value FME-parsable-text encoded. Incomplete rows are skipped.
     */
    static void parseTableAliases(String raw, List<TableSpec> out) throws Exception {
        if (raw == null) {
            return;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        // Splitting on ";" then on the first "," only, so a path may itself contain commas;
        // delimiters inside values rely on the parsable-text encoding.
        for (String row : trimmed.split(";")) {
            row = row.trim();
            if (row.isEmpty()) {
                continue;
            }
            String[] cols = row.split(",", 2);
            if (cols.length < 2) {
                continue;
            }
            String alias = FMEParsableTextUtil.FMEParsableTextDecode(cols[0]).trim();
            String path = FMEParsableTextUtil.FMEParsableTextDecode(cols[1]).trim();
            if (alias.isEmpty() || path.isEmpty()) {
                continue;
            }
            out.add(new TableSpec(alias, normalizeS3Scheme(path)));
        }
    }

    /**
     * Translate {@code s3://} to the Hadoop S3AFileSystem's {@code s3a://} scheme.
     * No-op for every other URL.
     */
    static String normalizeS3Scheme(String path) {
        final String kS3Prefix = "s3://";
        if (path.regionMatches(true, 0, kS3Prefix, 0, kS3Prefix.length())) {
            return "s3a://" + path.substring(kS3Prefix.length());
        }
        return path;
    }

    /** Decodes, trims and lower-cases a feature type name for case-insensitive matching. */
    static String foldFeatureTypeName(String rawName) {
        if (rawName == null) {
            return "";
        }
        // Names that fail to decode are used as given, so plain names still match.
        return decodeParsableTextOrRaw(rawName).trim().toLowerCase(Locale.ROOT);
    }

    private static String decodeOptional(String raw) {
        if (raw == null) {
            return null;
        }
        return decodeParsableTextOrRaw(raw).trim();
    }

    private static String decodeParsableTextOrRaw(String raw) {
        try {
            return FMEParsableTextUtil.FMEParsableTextDecode(raw);
        } catch (Exception e) {
            return raw;
        }
    }

    /**
     * A missing or unreadable key yields null, which callers treat the same as an absent setting.
     */
    private String fetchOptionalString(String key) {
        try {
            return mappingFile_.fetchString(key);
        } catch (Exception ignore) {
            return null;
        }
    }
}
