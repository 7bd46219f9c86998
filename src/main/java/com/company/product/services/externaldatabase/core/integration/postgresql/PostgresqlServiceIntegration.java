package com.company.product.services.externaldatabase.core.integration.postgresql;

import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.utils.hibernate.date.DynamicSessionFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.hibernate.SessionFactory;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionManager;

/**
 * PostgreSQL implementation covering server checks, database creation, dump export and import
 * through SQL scripts plus one CSV per table, and the temp-database swap used by import.
 */
@Service
public class PostgresqlServiceIntegration implements DatabaseTypeServiceIntegration {

    @Autowired
    @Qualifier("sessionFactory")
    protected SessionFactory sessionFactory;

    @Autowired
    private DatabaseManagementService databaseManagementService;

    @Autowired
    @Qualifier("transactionManager")
    protected TransactionManager transactionManager;

    @Autowired
    @Qualifier("postgreSQLSessionFactory")
    protected SessionFactory postgreSQLSessionFactory;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    // PostgreSQL truncates identifiers beyond 63 BYTES (NAMEDATALEN 64 minus NUL); UTF-8 byte length, not char count
    private static final int CONSTRAINT_NAME_MAX_LENGTH = 63;
    // maximum precision of VARCHAR field, everything larger will be converted to text to avoid precision truncation
    private static final int MAX_VARCHAR_SIZE = 10_485_760;
    // statement preview length for import error diagnostics (avoid dumping big multi-statement lines)
    private static final int FAILED_STATEMENT_PREVIEW_LENGTH = 200;

    // dump artefact file names
    private static final String CREATE_TABLES_FILE = "createtables_postgresql.sql";
    private static final String CREATE_PRIMARY_KEYS_FILE = "createprimarykeys_postgresql.sql";
    private static final String CREATE_FOREIGN_KEYS_FILE = "createforeignkeys_postgresql.sql";
    private static final String CREATE_INDEXES_FILE = "createindexes_postgresql.sql";
    private static final String CREATE_SEQUENCES_FILE = "createsequences_postgresql.sql";

    // update statement storing the current epoch seconds as the product alive marker
    public static final String PRODUCT_ALIVE_UPDATE_SQL =
            "update Settings set VALUE = cast(extract(epoch from now()) as int) where NAME = 'system.product.alive'";

    /**
     * Compared against the major part of server_version_num.
     */
    public static final int SUPPORTED_VERSION_MIN = 10;

    // integer division for extract major version part from version number
    // where for example 11.6 will result XXYYZZ -> 110600
    private static final int SERVER_VERSION_NUM_MAJOR_DIVISOR = 10_000;

    private static final String DATABASE_DEFAULT = "postgres";

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    // single relation probe (LIMIT 1): any relation outside the system catalog, information schema,
    // toast and temp namespaces counts as user data
    private static final String USER_RELATIONS_CHECK_SQL =
            "SELECT 1 FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace "
            + "WHERE c.relkind IN ('r', 'p', 'f', 'v', 'm', 'S') "
            + "AND n.nspname NOT IN ('pg_catalog', 'information_schema') "
            + "AND n.nspname NOT LIKE 'pg\\_toast%' AND n.nspname NOT LIKE 'pg\\_temp%' LIMIT 1";

    @Override
    public String getDefaultDatabaseUrl(String serverUrl) {
        // Plain concatenation: the server URL must already end with the path separator, so ".../"
        // gives ".../postgres".
        return serverUrl + DATABASE_DEFAULT;
    }

    @Override
    public boolean checkSupportedVersion(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SHOW server_version_num")) {

            if (rs.next()) {
                int serverVersionNum = rs.getInt(1);
                // server_version_num is an integer such as 110006 for 11.6 or 90624 for 9.6.24.
                // Integer division gives 11 and 9, so the first passes and the second fails the
                // minimum of 10.
                return serverVersionNum / SERVER_VERSION_NUM_MAJOR_DIVISOR >= SUPPORTED_VERSION_MIN;
            }
        }

        // No row from SHOW counts as unsupported.
        return false;
    }

    @Override
    public boolean canCreateDatabase(Connection connection, String username) throws SQLException {
        final boolean secureconnectUsername = (username != null);

        if (!secureconnectUsername) {
            // A null username is treated as having no permission.
            return false;
        }

        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT usecreatedb, usesuper FROM pg_user WHERE usename=? or usename=?")) {
            statement.setString(1, username);
            // Example: "user@host" is also looked up as "user"; a name without '@' is bound to
            // both parameters unchanged.
            statement.setString(2, username.split("@")[0]); // username may carry a '@host' suffix
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    boolean canUseCreateDb = rs.getBoolean(1);
                    boolean isSuperUser = rs.getBoolean(2);

                    // Either CREATEDB or superuser is enough; only the first matching row is read.
                    return (canUseCreateDb || isSuperUser);
                }
            }
        }

        return false;
    }

    @Override
    public boolean checkUserPermissions(Connection connection, String username) throws SQLException {
        if (username == null) return false;

        String baseUsername = username.split("@")[0];

        // 1. Direct superuser check
        String superuserSql = "SELECT usesuper FROM pg_user WHERE usename=? OR usename=?";
        try (PreparedStatement stmt = connection.prepareStatement(superuserSql)) {
            stmt.setString(1, username);
            stmt.setString(2, baseUsername);
            try (ResultSet rs = stmt.executeQuery()) {
                // A superuser passes without the role check below.
                if (rs.next() && rs.getBoolean(1)) {
                    return true;
                }
            }
        }

        // 2. Required predefined roles check
        // We check for both pg_signal_backend and pg_read_all_stats explicitly
        String rolesSql = "SELECT CASE WHEN COUNT(DISTINCT r.rolname) = 2 THEN true ELSE false END " +
                "FROM pg_auth_members m " +
                "JOIN pg_roles r ON m.roleid = r.oid " +
                "JOIN pg_user u ON m.member = u.usesysid " +
                "WHERE r.rolname IN ('pg_signal_backend', 'pg_read_all_stats') " +
                "AND (u.usename = ? OR u.usename = ?)";

        // Only direct memberships in pg_auth_members are counted, so a role reached through
        // another role is not seen. Holding only one of the two roles gives a count of 1 and
        // returns false.
        try (PreparedStatement stmt = connection.prepareStatement(rolesSql)) {
            stmt.setString(1, username);
            stmt.setString(2, baseUsername);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() && rs.getBoolean(1);
            }
        }
    }

    @Override
    public boolean checkExistingDatabaseName(Connection connection, String databaseName) throws SQLException {
        boolean isNewDb = true;
        // decode URL-encoded name for comparison
        String decodedName = decodeValue(databaseName);

        try (Statement statement = connection.createStatement()) {
            try (ResultSet rs = statement.executeQuery("SELECT datname FROM pg_database WHERE datistemplate = false;")) {
                while (rs.next()) {
                    String name = rs.getString(1);
                    // Comparison is exact and case-sensitive against the decoded name. Template
                    // databases are excluded, so a template with the same name does not count.
                    if (name.equals(decodedName)) {
                        isNewDb = false;
                        break;
                    }
                }
            }
        }

        // Returns true when the name is already taken.
        return !isNewDb;
    }

    @Override
    public void updateProductAlive(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // If no settings row matches, nothing is updated and no error is raised; the update
            // count is ignored.
            stmt.executeUpdate(PRODUCT_ALIVE_UPDATE_SQL);
        }
    }

    @Override
    public void createNewDatabase(Connection connection, String databaseName) throws SQLException {
        // decode URL-encoded name to physical identifier
        String decodedName = decodeValue(databaseName);

        // validate at the server-physical boundary (also catches injection-shaped input)
        PostgresqlIdentifierUtil.validatePhysicalDatabaseName(decodedName);

        String quotedName = PostgresqlIdentifierUtil.quoteIdentifier(decodedName);

        // CREATE DATABASE cannot run inside a transaction block, so the connection must be in
        // auto-commit mode. The same holds for DROP DATABASE in the import methods.
        try (PreparedStatement stmt = connection.prepareStatement("CREATE DATABASE " + quotedName)) {
            stmt.executeUpdate();
        }
    }

    @Override
    public void validateConfiguredDatabaseName(String databaseName, boolean multitenantMode) throws SQLException {
        PostgresqlIdentifierUtil.validateConfiguredDatabaseName(decodeValue(databaseName), multitenantMode);
    }

    @Override
    public void validatePhysicalDatabaseName(String databaseName) throws SQLException {
        PostgresqlIdentifierUtil.validatePhysicalDatabaseName(decodeValue(databaseName));
    }

    @Override
    public boolean hasUserRelations(Connection connection) throws SQLException {
        // true as soon as one user relation exists
        try (PreparedStatement stmt = connection.prepareStatement(USER_RELATIONS_CHECK_SQL);
             ResultSet rs = stmt.executeQuery()) {
            // A database holding only catalog objects gives no row and returns false.
            return rs.next();
        }
    }

    @Override
    public void exportDatabaseToDumpFolder(Connection connection, String folderPath) throws SQLException, IOException {
        // Table data is exported right after the table DDL. Keys, indexes and sequences go to
        // separate files so the import can load all rows before any constraint exists.
        generateCreateAllTables(connection, folderPath);
        exportAllTablesData(connection, folderPath);

        generatePrimaryKeys(connection, folderPath);
        generateForeignKeys(connection, folderPath);
        generateIndexes(connection, folderPath);
        generateSequences(connection, folderPath);
    }

    @Override
    public void importDatabaseFromDumpFolder(Connection connection, String folderPath) throws SQLException {
        verifyDumpArtefacts(folderPath);

        // Tables must exist before COPY, and primary keys must exist before foreign keys reference
        // them. Because data is loaded before any foreign key exists, the CSV files can be applied
        // in any table order.
        createTables(connection, folderPath);
        importAllTablesData(connection, folderPath);

        createPrimaryKeys(connection, folderPath);
        createIndexes(connection, folderPath);
        createForeignKeys(connection, folderPath);
        // Sequences run last. CREATE SEQUENCE IF NOT EXISTS tolerates sequences already created by
        // bigserial columns in the table script.
        createSequences(connection, folderPath);
    }

    // required dump artefacts must exist and be readable before anything imports, so a damaged dump folder fails early with
    // a clear message instead of a late partial import
    private void verifyDumpArtefacts(String folderPath) throws SQLException {
        File folder = new File(folderPath);
        if (!folder.isDirectory()) {
            throw new SQLException(Lang.get("services.externaldatabase.postgresql.dump.folder_missing", folderPath));
        }

        final String[] required = {CREATE_TABLES_FILE, CREATE_PRIMARY_KEYS_FILE, CREATE_FOREIGN_KEYS_FILE,
                CREATE_INDEXES_FILE, CREATE_SEQUENCES_FILE};
        // Only the five script files are checked here. Per-table CSV files are checked during the
        // data import, once the table list is known.
        for (final String name : required) {
            final File f = new File(folder, name);
            if (!f.isFile() || !f.canRead()) {
                throw new SQLException(Lang.get("services.externaldatabase.postgresql.dump.file_missing", name, folderPath));
            }
        }

        // reject a zero-byte createtables artefact explicitly: not a generic I/O accident but a structurally invalid dump
        File tablesFile = new File(folder, CREATE_TABLES_FILE);
        // The other scripts may be empty, for example when the source has no foreign keys.
        if (tablesFile.length() == 0L) {
            throw new SQLException(Lang.get("services.externaldatabase.postgresql.dump.tables_empty",
                    CREATE_TABLES_FILE, folderPath));
        }
    }

    @Override
    public void prepareImportDatabase(Connection connection, String tempDatabaseName) throws SQLException {
        // SECURITY: temp name interpolated into DDL; PostgreSQL cannot parameterize DROP/CREATE DATABASE identifiers
        PostgresqlIdentifierUtil.validateIdentifier(tempDatabaseName);
        String quotedName = PostgresqlIdentifierUtil.quoteIdentifier(tempDatabaseName);

        // Dropping first replaces a temp database left by an earlier run, so CREATE does not fail
        // on an existing name.
        try (PreparedStatement stmt = connection.prepareStatement("DROP DATABASE IF EXISTS " + quotedName)) {
            stmt.execute();
        }

        try (PreparedStatement stmt = connection.prepareStatement("CREATE DATABASE " + quotedName)) {
            stmt.execute();
        }
    }

    @Override
    public void commitImportDatabase(Connection connection, String databaseName, String tempDatabaseName) throws SQLException {
        // decode URL-encoded name to physical identifier
        String decodedName = decodeValue(databaseName);

        // SECURITY: destination + temp names interpolated into DDL; PostgreSQL cannot parameterize DDL identifiers
        PostgresqlIdentifierUtil.validateIdentifier(decodedName);
        PostgresqlIdentifierUtil.validateIdentifier(tempDatabaseName);
        // The statements below must stay in this order. DROP DATABASE fails while sessions are
        // connected, and RENAME needs the target name to be free. Between the DROP and the RENAME
        // the target name does not exist, so a failure there leaves only the temp database holding
        // the imported data. This connection must be attached to another database, since a session
        // cannot drop the database it is connected to.
        String quotedName = PostgresqlIdentifierUtil.quoteIdentifier(decodedName);
        String quotedTempName = PostgresqlIdentifierUtil.quoteIdentifier(tempDatabaseName);

        // lock out new connections before terminating, so the target cannot be re-occupied in the commit window
        try (PreparedStatement stmt = connection.prepareStatement("REVOKE CONNECT ON DATABASE " + quotedName + " FROM public")) {
            stmt.execute();
        }

        // kill connections
        try (PreparedStatement stmt = connection.prepareStatement("SELECT pg_terminate_backend(pg_stat_activity.pid) FROM pg_stat_activity " +
                "WHERE pg_stat_activity.datname = ?")) {
            // Matches on the decoded physical name, the same one used in the DDL, not the raw
            // URL-encoded value.
            stmt.setString(1, decodedName);
            stmt.execute();
        }

        // drop old database
        try (PreparedStatement stmt = connection.prepareStatement("DROP DATABASE IF EXISTS " + quotedName)) {
            stmt.execute();
        }

        // rename
        try (PreparedStatement stmt = connection.prepareStatement("ALTER DATABASE " + quotedTempName + " RENAME TO " + quotedName)) {
            stmt.execute();
        }
    }

    @Override
    public void cleanupImportDatabase(Connection connection, String tempDatabaseName) throws SQLException {
        // SECURITY: temp name interpolated into DROP DDL; PostgreSQL cannot parameterize DDL identifiers
        PostgresqlIdentifierUtil.validateIdentifier(tempDatabaseName);
        String quotedName = PostgresqlIdentifierUtil.quoteIdentifier(tempDatabaseName);

        // remove an orphaned temp DB
        try (PreparedStatement stmt = connection.prepareStatement("DROP DATABASE IF EXISTS " + quotedName)) {
            stmt.execute();
        }
    }

    private void generateCreateAllTables(Connection connection, String folderPath) throws SQLException, IOException {
        List<String> tables = new ArrayList<>();

        final DatabaseMetaData md = connection.getMetaData();
        try (ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                final String tableName = rs.getString(3);
                tables.add(tableName);
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String tableName : tables) {
            sb.append(generateCreateTable(connection, tableName));
        }

        File file = new File(folderPath, CREATE_TABLES_FILE);
        // Written as UTF-8, matching writeUtf8 and the UTF-8 reader in runSqlScript.
        FileUtils.writeStringToFile(file, sb.toString(), StandardCharsets.UTF_8);
    }

    private void generatePrimaryKeys(Connection connection, String folderPath) throws SQLException, IOException {
        // store key: table name, value: map with key: constraint name, value: column names
        Map<String, Map<String, List<String>>> primaryKeys = new TreeMap<>();

        final DatabaseMetaData md = connection.getMetaData();
        // collecting primary key information
        try (ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                final String catalog = rs.getString("TABLE_CAT");
                final String schema = rs.getString("TABLE_SCHEM");
                final String tableName = rs.getString("TABLE_NAME");

                // get primary key information (column and constraint name) for the current table
                try (ResultSet rs1 = md.getPrimaryKeys(catalog, schema, tableName)) {
                    while (rs1.next()) {
                        final String columnName = rs1.getString("COLUMN_NAME");

                        final String constraintName = rs1.getString("PK_NAME");

                        // fill the primary key structure
                        final Map<String, List<String>> constraintMap = primaryKeys.computeIfAbsent(tableName, k -> new LinkedHashMap<>());
                        final List<String> columns = constraintMap.computeIfAbsent(constraintName, k -> new ArrayList<>());
                        columns.add(columnName);
                    }
                }
            }
        }

        // generating "ALTER TABLE..".
        final StringBuilder sb = new StringBuilder();
        // add statements for each table
        for (Map.Entry<String, Map<String, List<String>>> tableEntry : primaryKeys.entrySet()) {
            final String tableName = tableEntry.getKey();

            for (Map.Entry<String, List<String>> constraintEntry : tableEntry.getValue().entrySet()) {
                final String constraintName = constraintEntry.getKey();
                final List<String> columns = constraintEntry.getValue();

                sb.append("ALTER TABLE ").append(PostgresqlIdentifierUtil.quoteIdentifier(tableName)).append(" ADD CONSTRAINT ")
                        .append(PostgresqlIdentifierUtil.quoteIdentifier(constraintName)).append(" PRIMARY KEY ( ");
                for (int i = 0; i < columns.size(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(PostgresqlIdentifierUtil.quoteIdentifier(columns.get(i)));
                }
                sb.append(" );");
                sb.append(LINE_SEPARATOR);
            }
        }

        writeUtf8(new File(folderPath, CREATE_PRIMARY_KEYS_FILE), sb.toString());
    }

    void generateForeignKeys(Connection connection, String folderPath) throws SQLException, IOException {
        final StringBuilder sb = new StringBuilder();

        final DatabaseMetaData md = connection.getMetaData();

        // collecting imported key information
        try (ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                final String catalog = rs.getString("TABLE_CAT");
                final String schema = rs.getString("TABLE_SCHEM");
                final String tableName = rs.getString("TABLE_NAME");

                // key: parent table and constraint name, value: { parent table, constraint name }
                final Map<String, String[]> foreignKeys = new LinkedHashMap<>();
                // key: as above, value: referencing and referenced columns in key order
                final Map<String, List<String>> columnsByKey = new LinkedHashMap<>();
                final Map<String, List<String>> referentColumnsByKey = new LinkedHashMap<>();

                // get imported keys information
                try (ResultSet rs1 = md.getImportedKeys(catalog, schema, tableName)) {
                    while (rs1.next()) {
                        // getImportedKeys columns 3, 4, 8 and 12 are PKTABLE_NAME, PKCOLUMN_NAME,
                        // FKCOLUMN_NAME and FK_NAME. One row arrives per key column; the rows of
                        // one key are collected into a single ALTER TABLE statement.
                        final String parentTableName = rs1.getString(3);
                        final String referentColumnName = rs1.getString(4);
                        final String columnName = rs1.getString(8);
                        final String sourceConstraintName = rs1.getString(12);
                        final String key = parentTableName + '\u0000' + sourceConstraintName;

                        foreignKeys.putIfAbsent(key, new String[]{parentTableName, sourceConstraintName});
                        columnsByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(columnName);
                        referentColumnsByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(referentColumnName);
                    }
                }

                for (Map.Entry<String, String[]> fkEntry : foreignKeys.entrySet()) {
                    final String parentTableName = fkEntry.getValue()[0];
                    String constraintName = fkEntry.getValue()[1];
                    final List<String> columns = columnsByKey.get(fkEntry.getKey());
                    final List<String> referentColumns = referentColumnsByKey.get(fkEntry.getKey());

                    // PostgreSQL silently truncates identifiers longer than 63 BYTES (UTF-8 byte length, not UTF-16
                    // char count); missing or too long names are replaced by a generated one
                    if (constraintName == null || constraintName.isEmpty()
                            || PostgresqlIdentifierUtil.utf8Length(constraintName) > CONSTRAINT_NAME_MAX_LENGTH) {
                        // Generated names are "FK_" plus 32 hex digits, 35 bytes in all, so
                        // they always fit the 63-byte limit. A fresh UUID is drawn on every
                        // export, so these names differ between dumps.
                        constraintName = "FK_" + UUID.randomUUID().toString().replace("-", "");
                    }

                    sb.append("ALTER TABLE ").append(PostgresqlIdentifierUtil.quoteIdentifier(tableName)).append(" ADD CONSTRAINT ")
                            .append(PostgresqlIdentifierUtil.quoteIdentifier(constraintName)).append(" FOREIGN KEY ( ");
                    for (int i = 0; i < columns.size(); i++) {
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(PostgresqlIdentifierUtil.quoteIdentifier(columns.get(i)));
                    }
                    sb.append(" ) REFERENCES ").append(PostgresqlIdentifierUtil.quoteIdentifier(parentTableName)).append(" ( ");
                    for (int i = 0; i < referentColumns.size(); i++) {
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(PostgresqlIdentifierUtil.quoteIdentifier(referentColumns.get(i)));
                    }
                    sb.append(" );");
                    sb.append(LINE_SEPARATOR);
                }
            }
        }

        writeUtf8(new File(folderPath, CREATE_FOREIGN_KEYS_FILE), sb.toString());
    }

    private void generateIndexes(Connection connection, String folderPath) throws SQLException, IOException {
        // generating CREATE INDEXES
        final StringBuilder sb = new StringBuilder();

        // store key: table name, value: map with key: index name, value: column names
        Map<String, Map<String, List<String>>> indexKeys = new TreeMap<>();
        // store key: table name, value: map with key: index name, value: is unique
        Map<String, Map<String, Boolean>> uniqueIndexMap = new LinkedHashMap<>();

        final DatabaseMetaData md = connection.getMetaData();
        // collecting index information
        try (ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                final String catalog = rs.getString("TABLE_CAT");
                final String schema = rs.getString("TABLE_SCHEM");
                final String tableName = rs.getString("TABLE_NAME");

                // get indexes information (column and constraint name) for the current table
                try (ResultSet rs1 = md.getIndexInfo(catalog, schema, tableName, false, false)) {
                    while (rs1.next()) {
                        // Columns 9 and 6 of getIndexInfo are COLUMN_NAME and INDEX_NAME. One row
                        // arrives per indexed column, so a three-column index adds three entries
                        // to the same list.
                        final String column = rs1.getString(9);
                        final String indexName = rs1.getString(6);
                        // getIndexInfo column 4 is NON_UNIQUE, so it is negated here: a unique
                        // index reports false there and ends up as true.
                        final boolean unique = !rs1.getBoolean(4);

                        // Rows with a null INDEX_NAME are table statistics, not indexes. Names
                        // ending in _pkey are skipped because ADD CONSTRAINT ... PRIMARY KEY in
                        // the keys script creates them.
                        if (indexName == null || indexName.endsWith("_pkey")) {
                            // we don't need create INDEX for primary key
                            continue;
                        }

                        // fill the unique structure
                        uniqueIndexMap.computeIfAbsent(tableName, k -> new LinkedHashMap<>()).put(indexName, unique);

                        // fill the indexKeys structure
                        final Map<String, List<String>> constraintMap = indexKeys.computeIfAbsent(tableName, k -> new LinkedHashMap<>());
                        final List<String> columns = constraintMap.computeIfAbsent(indexName, k -> new ArrayList<>());
                        columns.add(column);
                    }
                }
            }
        }

        // generating "CREATE INDEX ..".
        // add statements for each table
        for (Map.Entry<String, Map<String, List<String>>> tableEntry : indexKeys.entrySet()) {
            final String tableName = tableEntry.getKey();

            // each single table may have more indexes
            for (Map.Entry<String, List<String>> indexEntry : tableEntry.getValue().entrySet()) {
                final String indexName = indexEntry.getKey();
                final List<String> columns = indexEntry.getValue();
                // A missing entry counts as non-unique.
                final boolean unique = Boolean.TRUE.equals(uniqueIndexMap.getOrDefault(tableName, Collections.emptyMap()).get(indexName));

                // IF NOT EXISTS lets the script be rerun; an index already present under the same
                // name is left as it is.
                sb.append("CREATE ").append((unique ? "UNIQUE " : "")).append("INDEX IF NOT EXISTS ")
                        .append(PostgresqlIdentifierUtil.quoteIdentifier(indexName)).append(" ON ").append(PostgresqlIdentifierUtil.quoteIdentifier(tableName)).append(" ( ");
                for (int i = 0; i < columns.size(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(PostgresqlIdentifierUtil.quoteIdentifier(columns.get(i)));
                }
                sb.append(" );");
                sb.append(LINE_SEPARATOR);
            }
        }

        writeUtf8(new File(folderPath, CREATE_INDEXES_FILE), sb.toString());
    }

    void generateSequences(Connection connection, String folderPath) throws SQLException, IOException {
        final StringBuilder sb = new StringBuilder();

        // collect sequence names first (without executing nested statements during iteration); emitting only CREATE IF NOT
        // EXISTS + RESTART, never DROP, so a partial/failed import can never destroy an already valid sequence
        List<String> sequenceNames = new ArrayList<>();
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT relname FROM pg_class c WHERE c.relkind = 'S' AND c.relname NOT LIKE 'pg_%'")) {
            while (rs.next()) {
                sequenceNames.add(rs.getString(1));
            }
        }

        for (String sequenceName : sequenceNames) {
            String quotedSequenceName = PostgresqlIdentifierUtil.quoteIdentifier(sequenceName);
            // The quoted name is unqualified, so it resolves through the connection's search_path.
            try (PreparedStatement stmt2 = connection.prepareStatement("SELECT last_value FROM " + quotedSequenceName);
                 ResultSet rs2 = stmt2.executeQuery()) {
                if (rs2.next()) {
                    final long currentValue = rs2.getLong(1);
                    final long restartValue;
                    try {
                        // Example: last_value 41 gives RESTART WITH 42. Long.MAX_VALUE cannot be
                        // advanced and aborts the export with an SQLException.
                        restartValue = Math.addExact(currentValue, 1L);
                    } catch (ArithmeticException overflow) {
                        throw new SQLException(Lang.get("services.externaldatabase.postgresql.sequence.overflow", sequenceName), overflow);
                    }

                    // ensure the sequence exists (idempotent), then advance it past the last source value
                    sb.append("CREATE SEQUENCE IF NOT EXISTS ").append(quotedSequenceName).append(" ;");
                    sb.append(LINE_SEPARATOR);
                    sb.append("ALTER SEQUENCE ").append(quotedSequenceName).append(" RESTART WITH ").append(restartValue).append(" ;");
                    sb.append(LINE_SEPARATOR);
                }
            }
        }

        writeUtf8(new File(folderPath, CREATE_SEQUENCES_FILE), sb.toString());
    }

    private void exportAllTablesData(Connection connection, String folderPath) throws SQLException, IOException {
        List<String> tables = new ArrayList<>();

        final DatabaseMetaData md = connection.getMetaData();
        try (ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                final String tableName = rs.getString(3);
                tables.add(tableName);
            }
        }

        for (String tableName : tables) {
            // unwrap throws SQLException when the connection is not backed by the PostgreSQL
            // driver. COPY is only reachable through its CopyManager.
            BaseConnection unwrappedConnection = connection.unwrap(BaseConnection.class);
            CopyManager copyManager = new CopyManager(unwrappedConnection);
            File file = new File(folderPath, tableName.toLowerCase() + ".csv");
            // Written as UTF-8 and read back as UTF-8 in importAllTablesData.
            try (Writer wr = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
                 BufferedWriter bwr = new BufferedWriter(wr)) {
                // SECURITY: table name interpolated into COPY; quote the identifier
                copyManager.copyOut("COPY " + PostgresqlIdentifierUtil.quoteIdentifier(tableName) + " TO STDOUT WITH CSV HEADER DELIMITER ',';", bwr);
            }
        }
    }

    private void createTables(Connection connection, String folderPath) throws SQLException {
        File file = new File(folderPath, CREATE_TABLES_FILE);
        runSqlScript(connection, file);
    }

    private void createPrimaryKeys(Connection connection, String folderPath) throws SQLException {
        File file = new File(folderPath, CREATE_PRIMARY_KEYS_FILE);
        runSqlScript(connection, file);
    }

    private void createForeignKeys(Connection connection, String folderPath) throws SQLException {
        File file = new File(folderPath, CREATE_FOREIGN_KEYS_FILE);
        runSqlScript(connection, file);
    }

    private void createIndexes(Connection connection, String folderPath) throws SQLException {
        File file = new File(folderPath, CREATE_INDEXES_FILE);
        runSqlScript(connection, file);
    }

    private void createSequences(Connection connection, String folderPath) throws SQLException {
        File file = new File(folderPath, CREATE_SEQUENCES_FILE);
        runSqlScript(connection, file);
    }

    // executes the script line by line, one statement per non-empty line
    void runSqlScript(Connection connection, File file) throws SQLException {
        int lineNumber = 0;
        String line;

        try (Statement stmt = connection.createStatement();
             Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(reader)) {

            // readLine strips both "\n" and "\r\n", so scripts written with either platform
            // separator read the same. Every generator must therefore keep each statement on a
            // single line.
            while ((line = br.readLine()) != null) {
                // Skipped empty lines are counted too, so the reported number matches the line in
                // the file.
                lineNumber++;

                // Only truly empty lines are skipped. An empty script file executes nothing, which
                // is how a dump without foreign keys or indexes imports.
                if (line.isEmpty()) {
                    continue;
                }

                try {
                    stmt.execute(line);
                } catch (SQLException ex) {
                    throw new SQLException(Lang.get("services.externaldatabase.postgresql.script.statement_failed", file.getName(), lineNumber, preview(line)), ex);
                }
            }
        } catch (IOException e) {
            throw new SQLException(Lang.get("services.externaldatabase.postgresql.script.read_failed", file.getAbsolutePath()), e);
        }
    }

    private static String preview(String statement) {
        if (statement.length() <= FAILED_STATEMENT_PREVIEW_LENGTH) {
            return statement;
        }
        // Example: a 500-character statement is reported as its first 200 characters plus "...",
        // 203 characters in all.
        return statement.substring(0, FAILED_STATEMENT_PREVIEW_LENGTH) + "...";
    }

    private void importAllTablesData(Connection connection, String folderPath) throws SQLException {
        List<String> tables = new ArrayList<>();

        final DatabaseMetaData md = connection.getMetaData();
        try (ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                final String tableName = rs.getString(3);
                tables.add(tableName);
            }
        }

        // The table list comes from the target connection, so it is the set created by the
        // createtables script, not the files in the folder. Extra CSV files are ignored.
        for (String tableName : tables) {
            BaseConnection unwrappedConnection = connection.unwrap(BaseConnection.class);
            CopyManager copyManager = new CopyManager(unwrappedConnection);
            // The file name is the lowercased table name plus ".csv", the same rule
            // exportAllTablesData uses; both must change together.
            File file = new File(folderPath, tableName.toLowerCase() + ".csv");

            if (!file.isFile() || !file.canRead()) {
                // exportAllTablesData always writes a CSV per base table; a missing or unreadable CSV must fail loudly instead of
                // silently skipping the table and leaving the DB in a partial state
                throw new SQLException(Lang.get("services.externaldatabase.postgresql.dump.file_missing",
                        file.getName(), folderPath));
            }

            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // SECURITY: table name interpolated into COPY; quote the identifier
                copyManager.copyIn("COPY " + PostgresqlIdentifierUtil.quoteIdentifier(tableName) + " FROM STDIN DELIMITER ',' CSV HEADER ;", reader);
            } catch (IOException | SQLException e) {
                throw new SQLException(Lang.get("services.externaldatabase.postgresql.copy.import_failed", tableName, file.getName()), e);
            }
        }
    }

    private StringBuilder generateCreateTable(Connection connection, String tableName) throws SQLException {
        final String quotedTableName = PostgresqlIdentifierUtil.quoteIdentifier(tableName);
        final StringBuilder sb;

        // SECURITY: quoted table name interpolated into SELECT; PostgreSQL cannot parameterize identifiers in FROM
        try (PreparedStatement stmt = connection.prepareStatement("SELECT * FROM " + quotedTableName + " LIMIT 1");
             ResultSet rs = stmt.executeQuery()) {

            final ResultSetMetaData rsmd = rs.getMetaData();
            final int columnCount = rsmd.getColumnCount();

            // creating the result based on metadata
            sb = new StringBuilder();

            // CASCADE also removes dependent objects on the target, so the script can run against
            // a non-empty database.
            sb.append("DROP TABLE IF EXISTS ").append(quotedTableName).append(" CASCADE;");
            sb.append(LINE_SEPARATOR);
            if (columnCount > 0) {
                sb.append("CREATE TABLE ").append(quotedTableName).append(" ( ");
            }

            for (int i = 1; i <= columnCount; i++) {
                if (i > 1) sb.append(", ");

                String columnName = rsmd.getColumnLabel(i);
                String columnTypeName = rsmd.getColumnTypeName(i);
                final int columnType =  rsmd.getColumnType(i);
                final int precision = rsmd.getPrecision(i);
                final int nullable =  rsmd.isNullable(i);
                final boolean autoIncrement = rsmd.isAutoIncrement(i);

                // 10,485,760 is the largest length PostgreSQL accepts for varchar. Example: a
                // varchar reported with precision 20,000,000 becomes text without a length.
                if (Types.CLOB == columnType || (Types.VARCHAR == columnType && precision > MAX_VARCHAR_SIZE)) {
                    // Postgre has its own storage optimalization for large objects/text
                    columnTypeName = "text";
                }
                else if (Types.VARBINARY == columnType) {
                    // Postgre has its own storage optimalization for large objects/text
                    columnTypeName = "bytea";
                }

                if (autoIncrement) {
                    // for primary autoinc should be created bigserial and explicit PK so
                    // handling IDENTITY column is not necessary
                    columnTypeName = "bigserial";
                }

                sb.append(PostgresqlIdentifierUtil.quoteIdentifier(columnName)).append(" ").append(columnTypeName);

                // precision is only appended for types that accept a length/precision modifier
                if (precision != 0 && columnType != Types.BIGINT && columnType != Types.INTEGER
                        && columnType != Types.SMALLINT
                        && columnType != Types.BOOLEAN
                        && columnType != Types.BIT
                        && columnType != Types.CLOB
                        && (Types.VARCHAR != columnType || precision <= MAX_VARCHAR_SIZE)
                        && columnType != Types.VARBINARY
                        && columnType != Types.BINARY
                        && columnType != Types.DATE
                        && columnType != Types.TIME
                        && columnType != Types.TIMESTAMP
                        && columnType != Types.DOUBLE) {
                    sb.append("(").append(precision);
                    if (columnType == Types.NUMERIC || columnType == Types.DECIMAL) {
                        sb.append(",").append(rsmd.getScale(i));
                    }
                    sb.append(")");
                }

                if (!autoIncrement && nullable == ResultSetMetaData.columnNoNulls) {
                    sb.append(" NOT NULL");
                }

            }

            sb.append(");");
            sb.append(LINE_SEPARATOR);
        }

        return sb;
    }

    @Override
    public void saveDatabaseSettings(String jdbcUrl, String databasePath, String user, String password) throws ExternalDatabaseServiceException {
        try {
            // save new jdbc connection to settings file
            databaseManagementService.overwriteDatabaseSettings(
                    new OverwriteDatabaseSettingsRequest("org.postgresql.Driver", "org.hibernate.dialect.PostgreSQL82Dialect",
                            jdbcUrl, databasePath, user, password));
        } catch (Throwable t) {
            throw new ExternalDatabaseServiceException(t);
        }
    }

    @Override
    public SwitchDatabaseState getSwitchDatabaseState() {
        // not needed
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void switchDatabase(final SwitchDatabaseRequest request) throws ExternalDatabaseServiceException {
        // not needed
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void migrateDatabase(final MigrateDatabaseRequest request) throws ExternalDatabaseServiceException {
        // not needed
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void switchSessionFactory() {
        ((HibernateTransactionManager)transactionManager).setSessionFactory(this.postgreSQLSessionFactory);
        ((DynamicSessionFactory)sessionFactory).setTargetSessionFactory(this.postgreSQLSessionFactory);
    }

    // fail with SQLException instead of a raw IllegalArgumentException on null or malformed input
    private String decodeValue(String value) throws SQLException {
        // this value can contain url encoded values
        if (value == null) throw new SQLException(Lang.get("services.externaldatabase.postgresql.url_decode.null"));
        try {
            // URLDecoder also turns '+' into a space: "my%20db" and "my+db" both decode to "my
            // db". A stray '%', as in "db%zz", raises IllegalArgumentException, which is reported
            // as SQLException.
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            alerter.error(e);
            throw new SQLException(Lang.get("services.externaldatabase.postgresql.url_decode.failed"), e);
        }
    }

    // explicit UTF-8 instead of platform-default encoding so dump artefacts are portable
    private static void writeUtf8(File file, String content) throws IOException {
        try (Writer wr = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
             BufferedWriter bwr = new BufferedWriter(wr)) {
            bwr.write(content);
        }
    }
}
