/*
 * Copies a database from H2 into PostgreSQL and then switches the application over to the new
 * database. The copy covers the master database and, in multitenancy mode, one database per
 * tenant. run checks and updates the shared SwitchDatabaseState while holding LOCK, then queues a
 * background task that calls runMigrateDatabase. For each pair of source and target connections,
 * the same fixed order runs: tables and data, then primary keys, indexes, foreign keys and
 * sequences. Table data goes through CSV files: H2's CSVWRITE writes them and PostgreSQL's COPY
 * reads them. If any step fails, the old database is restored and the previously enabled tenants
 * are re-enabled, and the final state is always written back under LOCK.
 */
package com.company.product.services.externaldatabase.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.event.DatabaseMigrateFailedEvent;
import com.company.product.services.externaldatabase.core.event.DatabaseMigrateFinishedEvent;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose progress and outcome are kept in stateHolder, guarded by LOCK; neither field
 * is declared in this class.
 */
@Component
public class MigrateH2ToPostgreSQLOperation extends AbstractExternalDatabaseOperation {

    /**
     * A VARCHAR whose precision is above this limit becomes TEXT with no length, and one at or
     * below it keeps VARCHAR(n). The value matches the largest length PostgreSQL accepts for
     * VARCHAR(n).
     */
    private static final int MAX_VARCHAR_SIZE = 10485760;
    /**
     * Each table is dumped to a file named after its lower-cased table name plus this extension,
     * both when it is written and when it is read back.
     */
    private static final String CSV_FILE_EXTENSION = ".csv";

    /**
     * Tables that contain the following string in their name should not be copied from H2 to PostgreSQL.
     */
    private static final String SKIP_ENTITY_INCLUDES = "_copy_";

    /**
     * Returns as soon as the task is queued, so the caller learns the outcome only through the
     * shared state. It throws if no state exists yet or a switch is already RUNNING, and the check
     * and the move to RUNNING happen in one synchronized block, so two callers cannot both pass.
     */
    public void run(final MigrateDatabaseRequest request)
            throws ExternalDatabaseServiceException {
        synchronized (LOCK) {
            SwitchDatabaseState state = stateHolder.get();
            if (state == null) {
                throw new ExternalDatabaseServiceException(
                        Lang.get("services.externaldatabase.migrate.no.state"));
            }
            if (SwitchDatabaseState.STATE.RUNNING.equals(state.getState())) {
                throw new ExternalDatabaseServiceException(
                        Lang.get("services.externaldatabase.migrate.running"));
            }
            // One listener spanning 0 to 100 is shared by the state and, later, by the request, so
            // progress from the worker thread shows up in the state.
            ProgressListener progressListener = ProgressListener.create(0, 100, null);
            state.setType(SwitchDatabaseState.TYPE.MIGRATE)
                    .setState(SwitchDatabaseState.STATE.RUNNING)
                    .setFailureReason(null)
                    .setProgressListener(progressListener);
        }
        // The task runs under the master system account, not the caller's.
        taskExecutorService.queue(
                Lang.get("services.externaldatabase.migrate.task.name"),
                BasicAccountInfo.createMasterSystem(), factory -> {
                    synchronized (LOCK) {
                        SwitchDatabaseState state = stateHolder.get();

                        // Progress reaches 5 once the task is actually running, before the pause
                        // below.
                        state.getProgressListener().report(5);

                        // Handing the state's listener to the request lets runMigrateDatabase
                        // report progress without taking LOCK again.
                        request.setProgressListener(state.getProgressListener());
                    }
                    try {
                        // Waits 15 seconds before migrating; an interrupt only ends the wait
                        // early, and the interrupt flag is not restored.
                        Thread.sleep(15_000);
                    } catch (InterruptedException ignored) {
                         // ignored
                    }
                    // runMigrateDatabase catches every exception itself, so nothing escapes into
                    // the task executor.
                    runMigrateDatabase(request);
                });
    }

    /**
     * Migrate the content of the database
     * from the details in the config to provided details in
     * the request
     *
     * @param request The request to deliver the new database config
     */
    private void runMigrateDatabase(final MigrateDatabaseRequest request) {
        // Stays null on success; the finally block turns null into SUCCEEDED and anything else
        // into FAILED.
        String failureReason = null;
        try {
            final DateTime startTime = DatetimeUtils.getCurrentDatetime();
            alerter.l7info(
                    "services.externaldatabase.migrate.start",
                    MultitenancyInfoService.getTenantIdentifier());
            request.getProgressListener().report(30);
            // This mode decides the progress scheme, whether tenant databases are copied and
            // whether the post-switch backup runs.
            boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();

            // Stop tenants / local services
            boolean isStoppedAll = stopAllActivities();
            // Aborts before anything is disabled or written; the outer catch records the failure.
            if (!isStoppedAll) {
                // failed to stop all activities
                throw new ExternalDatabaseServiceException(
                    Lang.get("services.externaldatabase.migrate.cannot.stop.all.activities"));
            }

            // Self-backup before switch
            boolean isSelfBackupSucceeded = selfBackupService.checkAndRunSelfBackup();
            // A failed pre-switch backup stops the migration before the target settings are saved.
            if (!isSelfBackupSucceeded) {
                throw new ExternalDatabaseServiceException(
                        Lang.get("services.externaldatabase.migrate.selfbackup.failed.before"));
            }

            // build target DatabaseUrl
            final String url = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), request.getDatabaseName());

            // Source connection details for the master; the same object is handed to
            // restoreOldDatabase if a later step fails.
            final DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
            // Filled by the master table copy and used as the reference list that every tenant is
            // checked against.
            List<String> masterTables = null;

            // The enabled set is captured before tenants are disabled, so only those tenants are
            // re-enabled afterwards, on success and on failure.
            final Set<String> tids = multitenancyInfoService.getTenants().keySet();
            final Set<String> enabledTenantIds = multitenancyInfoService.getEnabledLocalAndRemoteTenants().keySet();
            final List<String> enabledTenantIdsConverted = new ArrayList<>(enabledTenantIds);
            // Disabling every tenant with failOnError true happens before the inner try, so a
            // failure here skips restoreOldDatabase and goes straight to the outer catch.
            SetEnabledStateRequest setEnabledRequest = new SetEnabledStateRequest()
                    .setEnable(false)
                    .setFailOnError(true)
                    .setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
            multitenancyService.setEnabledState(setEnabledRequest);
            // These two flags tell restoreOldDatabase how far the switch got before it failed.
            boolean masterEnabledOnTarget = false;
            boolean tenantsStartedOnTarget = false;

            try {
                multitenancyService.setMasterTenantState(false, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);

                // The integration is chosen by the request's database type and is also used later
                // to switch the session factory.
                DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
                // Target settings are saved before any data is copied; on failure
                // restoreOldDatabase reverts to dc.
                integration.saveDatabaseSettings(url, "", request.getUsername(), request.getPassword());

                request.getProgressListener().report(35);

                // The dump folder is emptied before the CSV files are written and again after all
                // copies finish.
                clearDumpFolder();

                // source master and target master
                try (Connection sourceConnection =
                                DriverManager.getConnection(
                                        dc.getUrl(), dc.getUser(), dc.getPassword());
                        Connection targetConnection =
                                DriverManager.getConnection(
                                        url, request.getUsername(), request.getPassword())) {

                    // Data is loaded before any key or index exists, so tables can be filled in
                    // any order despite foreign keys. Primary keys and indexes precede foreign keys
                    // because PostgreSQL requires referenced columns to carry a unique constraint.
                    masterTables = migrateTables(sourceConnection, targetConnection);
                    // In single mode, each phase moves progress up by 10, from 45 to 85. In
                    // multitenancy mode, the master phases report only 38 at the end, leaving the
                    // range from 40 to 90 for the tenants.
                    if (!multitenancyModeEnabled) {
                        request.getProgressListener().report(45);
                    }
                    migratePrimaryKeys(sourceConnection, targetConnection);
                    if (!multitenancyModeEnabled) {
                        request.getProgressListener().report(55);
                    }
                    migrateIndexes(sourceConnection, targetConnection);
                    if (!multitenancyModeEnabled) {
                        request.getProgressListener().report(65);
                    }
                    migrateForeignKeys(sourceConnection, targetConnection);
                    if (!multitenancyModeEnabled) {
                        request.getProgressListener().report(75);
                    }
                    migrateSequences(sourceConnection, targetConnection);
                    if (!multitenancyModeEnabled) {
                        request.getProgressListener().report(85);
                    } else {
                        request.getProgressListener().report(38);
                    }
                }

                if (multitenancyModeEnabled) {
                    // With 4 tenants, jump = 50 / 4 = 12, so the reports are 40, 52, 64 and 76.
                    // With 120 tenants, which is more than the range of 50, jump = 120 / 50 + 1 =
                    // 3, and Math.min below caps every report at 90. With no tenants, the loop
                    // never runs.
                    int start = 40;
                    int stop = 90;
                    int range = stop - start;
                    int tenantNumber = tids.size();
                    int jump = range / (tenantNumber == 0 ? 1 : tenantNumber);
                    if (tenantNumber > range) {
                        jump = tenantNumber / range + 1;
                    }
                    DatabaseConfiguration configuration = dc;

                    // Writes the source configuration back before the tenant loop; the target
                    // settings are saved again once every tenant has been copied.
                    databaseManagementService.overwriteDatabaseSettings(new OverwriteDatabaseSettingsRequest(
                            configuration.getDriverClass(), configuration.getDialect(), configuration.getUrl(),
                            configuration.getDatabasePath(), configuration.getUser(), configuration.getPassword()));

                    for (String tid : tids) {
                        alerter.l7info("services.externaldatabase.migrate.start", tid);
                        // Source connection details for this tenant.
                        DatabaseConfiguration dcTenant = databaseManagementService.getConfigurationFor(tid, false);
                        // Each tenant gets its own target database named from the request's name
                        // and the tenant id with hyphens turned into underscores; for example,
                        // name db and id a-b give db_a_b.
                        String tenantDatabaseName = request.getDatabaseName() + "_" + tid.replaceAll("-", "_");
                        final String urlTenant = buildDatabaseUrl(
                            request.getType(),
                            request.getHost(),
                            request.getPort(),
                            tenantDatabaseName);
                        try (Connection sourceConnection =
                                        DriverManager.getConnection(
                                                dcTenant.getUrl(), dcTenant.getUser(), dcTenant.getPassword());
                                Connection targetConnection =
                                        DriverManager.getConnection(
                                                urlTenant, request.getUsername(), request.getPassword())) {
                            List<String> tenantTables = migrateTables(sourceConnection, targetConnection);
                            // The check runs after the data copy but before keys are added. A
                            // tenant missing any master table aborts the whole migration through
                            // the catch below.
                            validateTenantMigration(tid, masterTables, tenantTables);
                            migratePrimaryKeys(sourceConnection, targetConnection);
                            migrateIndexes(sourceConnection, targetConnection);
                            migrateForeignKeys(sourceConnection, targetConnection);
                            migrateSequences(sourceConnection, targetConnection);
                        }
                        // Reports the current step, then moves it by jump; Math.min keeps the
                        // report at or below 90.
                        request.getProgressListener().report(Math.min(start, stop));
                        start = (start + jump);
                    }

                    // Saves the master target settings again, since they were overwritten with the
                    // source configuration before the tenant loop.
                    integration.saveDatabaseSettings(url, "", request.getUsername(), request.getPassword());
                }

                request.getProgressListener().report(90);

                // The CSV dumps are no longer needed once every database has been copied.
                clearDumpFolder();

                // Switch the SessionFactory to the new database
                integration.switchSessionFactory();

                // re-enable master tenant, repositories
                multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                // Set only after the master is enabled on the target, so restoreOldDatabase knows
                // the target has already been put into use.
                masterEnabledOnTarget = true;
                // Wait for the repositories to be reattached.
                awaitRepositoriesReattached();

                // run post-switch backup
                if (!multitenancyModeEnabled) {
                    // The post-switch backup runs only in single mode. If it fails, the exception
                    // reaches the catch below, which restores the old database even though the
                    // master is already running on the target.
                    isSelfBackupSucceeded = selfBackupService.checkAndRunSelfBackup();
                    if (!isSelfBackupSucceeded) {
                        throw new ExternalDatabaseServiceException(
                                Lang.get("services.externaldatabase.migrate.selfbackup.failed.after"));
                    }
                }

                // Re-enable tenants defined as enabled on new database and start them
                setEnabledRequest = new SetEnabledStateRequest()
                        .setEnable(true)
                        .setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH)
                        .setTargetTenantUuids(enabledTenantIdsConverted)
                        .setFailOnError(false);
                // Set before the call so that a failure inside setEnabledState is still treated as
                // tenants having been started on the target.
                tenantsStartedOnTarget = true;
                multitenancyService.setEnabledState(setEnabledRequest);
                multitenancyService.startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);

            } catch (Exception exception) {
                // Reverts to the source configuration first, then re-enables the tenants that were
                // enabled before. If either step throws, that new exception replaces the original
                // one.
                restoreOldDatabase(dc, masterEnabledOnTarget, tenantsStartedOnTarget, exception);

                // ensure that re-enabled local and remote tenants are started
                setEnabledRequest = new SetEnabledStateRequest()
                        .setEnable(true)
                        .setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH)
                        .setTargetTenantUuids(enabledTenantIdsConverted)
                        .setFailOnError(false);
                multitenancyService.setEnabledState(setEnabledRequest);

                multitenancyService.startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);

                // Rethrown so the outer catch records the failure, logs it and raises the failure
                // alarm.
                throw exception;
            }

            // The logged duration is the whole number of seconds from startTime to now.
            alerter.l7info(
                    "services.externaldatabase.migrate.done",
                    MultitenancyInfoService.getTenantIdentifier(),
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
            // Progress reaches 100 only on success; a failed run stays at the last value reported.
            request.getProgressListener().report(100);
            alerter.eventInfo(
                    EventConstants.SOURCE.EXTERNAL_DATABASE,
                    new DatabaseMigrateFinishedEvent(
                            multitenancyInfoService.getTenantInfo().getName()));
        } catch (Exception e) {
            alerter.error(e);
            // The description of the exception becomes the failure reason stored in the state and
            // sent in the failure event.
            failureReason = Utils.getDescription(e);
            alerter.alarmError(
                    EventConstants.SOURCE.EXTERNAL_DATABASE,
                    new DatabaseMigrateFailedEvent(failureReason));
        } finally {
            // Runs on every path, so the state always leaves RUNNING and run can start another
            // switch.
            synchronized (LOCK) {
                SwitchDatabaseState state = stateHolder.get();
                state
                        .setState(
                                failureReason == null
                                        ? SwitchDatabaseState.STATE.SUCCEEDED
                                        : SwitchDatabaseState.STATE.FAILED)
                        .setFailureReason(failureReason);
            }
        }
    }

    /**
     * Lists the source tables and copies each one. Names that contain the skip marker in any
     * letter case are left out, and the copied names come back in metadata order. The first
     * failing table throws, so later tables are not copied.
     */
    private List<String> migrateTables(
            final Connection sourceConnection, final Connection targetConnection)
            throws SQLException, IOException {
        List<String> tables = new ArrayList<>();
        DatabaseMetaData md = sourceConnection.getMetaData();
        try (ResultSet rs = md.getTables(null, null, "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                // Column 3 of getTables is TABLE_NAME; the null catalog and schema patterns list
                // tables from every schema.
                tables.add(rs.getString(3));
            }
        }

        // All tables successfully migrated
        List<String> migratedTables = new ArrayList<>();

        for (String tableName : tables) {
            if (tableName.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                continue;
            }
            migrateTable(sourceConnection, targetConnection, tableName);
            migratedTables.add(tableName);
        }

        return migratedTables;
    }

    /** Asserts that all tenant tables have been copied to target database. */
    private void validateTenantMigration(
            final String tid,
            final List<String> masterTables,
            final List<String> tenantTables)
            throws ExternalDatabaseServiceException {
        // Passes only if the tenant copied at least one table and every master table name appears
        // among the tenant's. Extra tenant tables are allowed, so master [A, B] with tenant [A, B,
        // C] passes. Tenant [A] fails with 1 of 2 tables missing, and an empty tenant list always
        // fails, even when the master list is empty too. Names are compared exactly, case
        // included.
        List<String> missingTables = new ArrayList<>(masterTables);
        missingTables.removeAll(tenantTables);
        if (!tenantTables.isEmpty() && missingTables.isEmpty()) {
            // tenant has tables and all of them are copied to the target database
            return;
        }
        throw new ExternalDatabaseServiceException(
                Lang.get(
                        "services.externaldatabase.migrate.tenant.incomplete",
                        tid,
                        missingTables.size(),
                        masterTables.size()));
    }

    /**
     * createTable drops and recreates the table on the target first, so COPY always loads into an
     * empty table of matching columns. The data then moves through a CSV file in externaldbdump,
     * which lies under the process's working directory.
     */
    private void migrateTable(
            final Connection sourceConnection,
            final Connection targetConnection,
            final String tableName)
            throws SQLException, IOException {
        createTable(sourceConnection, targetConnection, tableName);

        StringBuilder importColumns = new StringBuilder();
        StringBuilder exportColumns = new StringBuilder();

        String path = "externaldbdump";
        String folderPath = new File(path).getAbsolutePath() + File.separator;
        // Backslashes become forward slashes only for the path inside the SQL literal; the
        // reader below keeps the native path.
        String exportFolderPath = folderPath.replaceAll("\\\\", "/");

        // The single-row query is only used to read column names and types; its result set is
        // closed with the statement.
        try (Statement stmt = sourceConnection.createStatement()) {
            String sql = "SELECT * FROM " + tableName + " LIMIT 1";
            ResultSet rs = stmt.executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();

            // importColumns becomes "table ( c1, c2 )" as the target list of COPY, and
            // exportColumns becomes the select list handed to CSVWRITE, both in the same column
            // order.
            importColumns.append(tableName).append(" ( ");
            for (int i = 1; i <= columnCount; i++) {
                if (i > 1) {
                    importColumns.append(", ");
                    exportColumns.append(", ");
                }
                String columnName = asHeld(rsmd.getColumnLabel(i));
                int columnType = rsmd.getColumnType(i);

                importColumns.append(columnName);

                // Binary columns are exported with a \x prefix, which is how PostgreSQL's hex
                // input format for BYTEA starts. The quotes are doubled because this select sits
                // inside a quoted string passed to CSVWRITE, and null stays null rather than
                // becoming a bare prefix.
                if (Types.VARBINARY != columnType && Types.BLOB != columnType) {
                    exportColumns.append(columnName);
                } else {
                    exportColumns
                            .append("(case when ")
                            .append(columnName)
                            .append(" is null then null else concat(''\\x'',")
                            .append(columnName)
                            .append(")  end) as ")
                            .append(columnName);
                }
            }
            importColumns.append(" ) ");

            // CSVWRITE writes a header row, which the CSV HEADER option of COPY skips. The charset
            // option matches the UTF-8 reader used below.
            String exportTable =
                    "CALL CSVWRITE('"
                            + exportFolderPath
                            + tableName.toLowerCase() // exporting tableName as filename
                            + CSV_FILE_EXTENSION
                            + "', 'select "
                            + exportColumns
                            + " from "
                            + tableName
                            + "', 'charset=UTF-8')";
            stmt.executeUpdate(exportTable);
        }

        // The cast requires the target connection to be the PostgreSQL driver's own connection
        // class; any other class fails with ClassCastException.
        CopyManager copyManager = new CopyManager((BaseConnection) targetConnection);

        // Reads the file through the native folderPath, not the forward-slash form that was
        // embedded in the SQL.
        try (Reader fileReader = new InputStreamReader(
                new FileInputStream(folderPath + tableName.toLowerCase() + CSV_FILE_EXTENSION), StandardCharsets.UTF_8)) {
            copyManager.copyIn("COPY " + importColumns + " FROM STDIN DELIMITER ',' CSV HEADER ;", fileReader);
        }
    }

    /**
     * The name of a column as the H2 schema holds it. A name that is not all in upper case was quoted when its table was made
     * (a keyword such as "Condition" or "on"), so it is quoted again, in H2's export as in PostgreSQL's tables.
     */
    private static String asHeld(final String columnName) {
        // NAME comes back unchanged, while Condition becomes "Condition" and on becomes "on", with
        // double quotes around them.
        return columnName.equals(columnName.toUpperCase()) ? columnName : "\"" + columnName + "\"";
    }

    /**
     * Builds a CREATE TABLE statement from the source column metadata and maps H2 types to
     * PostgreSQL types. If a sequence feeds a column, it recreates that sequence on the target
     * starting after the current maximum. It then drops any existing target table and creates the
     * new one.
     */
    private void createTable(
            final Connection sourceConnection,
            final Connection targetConnection,
            final String tableName)
            throws SQLException {

        String serialColumn = null;
        String serialSequence = null;
        // Stays 1 when the table has no sequence-backed column or holds no rows.
        int serialCurrent = 1;

        // Check serial column and its sequence
        try (Statement stmt = sourceConnection.createStatement();
                ResultSet rs =
                        stmt.executeQuery(
                                "SELECT b.COLUMN_NAME, b.SEQUENCE_NAME, a.CURRENT_VALUE"
                                        + " FROM INFORMATION_SCHEMA.SEQUENCES a, INFORMATION_SCHEMA.COLUMNS b"
                                        + " where a.sequence_name = b.sequence_name AND b.TABLE_NAME = '"
                                        + tableName
                                        + "'")) {
            // Only the first matching row is used. The target sequence name is built rather than
            // copied: table ORDERS with column ID gives orders_id_seq.
            if (rs.next()) {
                serialColumn = rs.getString(1);
                serialSequence = tableName.toLowerCase() + "_" + serialColumn.toLowerCase() + "_seq";
            }
        }

        if (serialColumn != null) {
            try (Statement stmt = sourceConnection.createStatement();
                    ResultSet rs = stmt.executeQuery("SELECT MAX(" + serialColumn + ") FROM " + tableName)) {

                if (rs.next()) {
                    // MAX over an empty table is SQL NULL, which getInt reads as 0, so the
                    // sequence starts at 1; a maximum of 41 gives 42.
                    serialCurrent = rs.getInt(1) + 1;
                }
            }
        }

        // Only the metadata of this query is used; no rows are read.
        String sql = "SELECT TOP 1 * FROM " + tableName;
        PreparedStatement stmt = sourceConnection.prepareStatement(sql);
        ResultSet rs = stmt.executeQuery();
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();

        StringBuilder sb = new StringBuilder();
        // With no columns, no CREATE TABLE prefix is written, and the statement consists of the
        // closing parenthesis alone.
        if (columnCount > 0) {
            sb.append("CREATE TABLE ").append(rsmd.getTableName(1)).append(" ( ");
        }
        for (int i = 1; i <= columnCount; i++) {
            if (i > 1) {
                sb.append(", ");
            }
            String columnName = asHeld(rsmd.getColumnLabel(i));
            String columnTypeName = rsmd.getColumnTypeName(i);
            int columnType = rsmd.getColumnType(i);
            int precision = rsmd.getPrecision(i);

            // CLOB and oversized VARCHAR become TEXT, binary types become BYTEA and DOUBLE becomes
            // DOUBLE PRECISION; every other type keeps H2's type name.
            if (Types.CLOB == columnType
                    || (Types.VARCHAR == columnType && precision > MAX_VARCHAR_SIZE)) {
                // CLOB columns and VARCHAR columns longer than MAX_VARCHAR_SIZE become TEXT.
                columnTypeName = "TEXT";
            } else if (Types.VARBINARY == columnType || Types.BLOB == columnType) {
                columnTypeName = "BYTEA";
            } else if (Types.DOUBLE == columnType) {
                columnTypeName = "DOUBLE PRECISION";
            }
            sb.append(columnName).append(" ").append(columnTypeName);

            // A length is added only to types that take one. VARCHAR with precision 255 gives
            // VARCHAR(255), DECIMAL with precision 10 and scale 2 gives DECIMAL(10, 2), and the
            // same with scale 0 gives DECIMAL(10). Integer, boolean, double, CLOB, binary and
            // TEXT-mapped columns get no length.
            if (precision != 0
                    && columnType != Types.BIGINT
                    && columnType != Types.INTEGER
                    && columnType != Types.SMALLINT
                    && columnType != Types.BOOLEAN
                    && columnType != Types.CLOB
                    && columnType != Types.DOUBLE
                    && (Types.VARCHAR != columnType || precision <= MAX_VARCHAR_SIZE)
                    && columnType != Types.VARBINARY
                    && columnType != Types.BLOB) {
                sb.append("(").append(precision);
                if ((Types.DECIMAL == columnType || Types.NUMERIC == columnType) && rsmd.getScale(i) > 0) {
                    sb.append(", ").append(rsmd.getScale(i));
                }
                sb.append(")");
            }

            // The sequence-backed column draws its default from the sequence created below, so new
            // rows on the target keep numbering after the copied ones.
            if (columnName.equalsIgnoreCase(serialColumn)) {
                sb.append(" DEFAULT nextval('").append(serialSequence).append("')");
            }
        }
        // Closing the statement also closes the result set whose metadata was read above.
        stmt.close();
        sb.append(" ) ;");

        // The sequence is created before the table because the table's DEFAULT refers to it.
        // Dropping it first lets a rerun succeed, and CASCADE also removes defaults on an older
        // table that still depend on it.
        if (serialSequence != null) {
            StringBuilder dropSequenceSql = new StringBuilder();
            dropSequenceSql.append("DROP SEQUENCE IF EXISTS ").append(serialSequence).append(" CASCADE ;");

            alerter.info(dropSequenceSql.toString());

            stmt = targetConnection.prepareStatement(dropSequenceSql.toString());
            stmt.executeUpdate();
            stmt.close();

            StringBuilder createSequenceSql = new StringBuilder();
            createSequenceSql.append("CREATE SEQUENCE ").append(serialSequence).append(" ;");

            alerter.info(createSequenceSql.toString());

            stmt = targetConnection.prepareStatement(createSequenceSql.toString());
            stmt.executeUpdate();
            stmt.close();

            StringBuilder alterSequenceSql = new StringBuilder();
            alterSequenceSql
                    .append("ALTER SEQUENCE ")
                    .append(serialSequence)
                    .append(" RESTART WITH ")
                    .append(serialCurrent)
                    .append(" ;");

            alerter.info(alterSequenceSql.toString());

            stmt = targetConnection.prepareStatement(alterSequenceSql.toString());
            stmt.executeUpdate();
            stmt.close();
        }

        // CASCADE also removes foreign keys in other target tables that point at a table left over
        // from an earlier run.
        StringBuilder dropTableSql = new StringBuilder();
        dropTableSql.append("DROP TABLE IF EXISTS ").append(tableName).append(" CASCADE ;");

        alerter.info(dropTableSql.toString());

        stmt = targetConnection.prepareStatement(dropTableSql.toString());
        stmt.executeUpdate();
        stmt.close();

        alerter.info(sb.toString());

        stmt = targetConnection.prepareStatement(sb.toString());
        stmt.executeUpdate();
        stmt.close();
    }

    /**
     * Collects each table's primary-key columns, grouped by constraint name: COLUMN_NAME is column
     * 4 and PK_NAME is column 6. It then adds one PRIMARY KEY constraint per group on the target.
     * Columns are listed in the order the rows arrive, and HashMap order decides the order of the
     * statements.
     */
    private void migratePrimaryKeys(
            final Connection sourceConnection, final Connection targetConnection)
            throws SQLException {
        Map<String, Map<String, List<String>>> primaryKeys = new HashMap<>();
        DatabaseMetaData md = sourceConnection.getMetaData();
        ResultSet rs = md.getTables(null, null, "%", new String[] {"TABLE"});
        while (rs.next()) {
            String tableName = rs.getString(3);
            if (tableName.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                continue;
            }
            try (ResultSet rs1 = md.getPrimaryKeys(null, null, tableName)) {
                while (rs1.next()) {
                    String columnName = rs1.getString(4);
                    String constraintName = rs1.getString(6);
                    Map<String, List<String>> constraintMap =
                            primaryKeys.computeIfAbsent(tableName, k -> new HashMap<>());
                    List<String> columns = constraintMap.computeIfAbsent(constraintName, k -> new ArrayList<>());
                    columns.add(columnName);
                }
            }
        }
        // Every table's key rows are gathered before any statement runs on the target.
        rs.close();
        for (String tableName : primaryKeys.keySet()) {
            Map<String, List<String>> constraints = primaryKeys.get(tableName);
            for (String constraintName : constraints.keySet()) {
                List<String> columns = constraints.get(constraintName);
                int columnCount = columns.size();

                StringBuilder sb = new StringBuilder();

                sb.append("ALTER TABLE ")
                        .append(tableName)
                        .append(" ADD CONSTRAINT ")
                        .append(constraintName)
                        .append(" PRIMARY KEY ( ");

                for (int i = 0; i < columnCount; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(columns.get(i));
                }

                sb.append(" ) ;");

                alerter.info(sb.toString());

                PreparedStatement stmt = targetConnection.prepareStatement(sb.toString());
                stmt.executeUpdate();
                stmt.close();
            }
        }
    }

    /**
     * For each source table that is not skipped, reads its imported keys and adds them to the
     * target as FOREIGN KEY constraints with the matching ON DELETE clause. Keys that point at a
     * skipped parent table are left out. It runs after the primary keys and indexes, so the
     * referenced columns already have a unique constraint.
     */
    private void migrateForeignKeys(
            final Connection sourceConnection, final Connection targetConnection)
            throws SQLException {
        DatabaseMetaData md = sourceConnection.getMetaData();
        ResultSet rs = md.getTables(null, null, "%", new String[] {"TABLE"});
        while (rs.next()) {
            String name = rs.getString(3);
            if (name.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                continue;
            }
            try (ResultSet rs1 = md.getImportedKeys(null, null, name)) {
                // The rows of a composite key share its FK_NAME and come in key order, so their
                // columns are joined into one constraint: table, columns, parent table, referenced
                // columns and delete clause.
                Map<String, String[]> foreignKeys = new LinkedHashMap<>();
                while (rs1.next()) {
                    String parentTableName = rs1.getString(3);
                    if (parentTableName.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                        continue;
                    }
                    String referentColumnName = rs1.getString(4);
                    String tableName = rs1.getString(7);
                    String columnName = rs1.getString(8);
                    String constraintName = rs1.getString(12);
                    // Column 11 is DELETE_RULE, read as a short because the JDBC metadata contract
                    // gives it that type.
                    short deleteRule = rs1.getShort(11);

                    String[] key = foreignKeys.get(constraintName);
                    if (key == null) {
                        foreignKeys.put(constraintName, new String[] {
                            tableName, columnName, parentTableName, referentColumnName, toDeleteClause(deleteRule)});
                    } else {
                        // Rows (FK_X, a references p1) and (FK_X, b references p2) merge into
                        // FOREIGN KEY ( a, b ) REFERENCES parent ( p1, p2 ).
                        key[1] = key[1] + ", " + columnName;
                        key[3] = key[3] + ", " + referentColumnName;
                    }
                }
                for (Map.Entry<String, String[]> foreignKey : foreignKeys.entrySet()) {
                    String constraintName = foreignKey.getKey();
                    String tableName = foreignKey.getValue()[0];
                    String columnName = foreignKey.getValue()[1];
                    String parentTableName = foreignKey.getValue()[2];
                    String referentColumnName = foreignKey.getValue()[3];
                    String deleteClause = foreignKey.getValue()[4];

                    StringBuilder sb = new StringBuilder();

                    int maxLength = 63; // Maximum name key length in PostgreSQL is 63 symbols.

                    // A name that is too long is replaced by FK_ followed by 32 hex digits, 35
                    // characters in all. The replacement is random, so it differs on every run.
                    if (constraintName.length() > maxLength) {
                        constraintName = "FK_" + UUID.randomUUID().toString().replaceAll("-", "");
                    }

                    sb.append("ALTER TABLE ")
                            .append(tableName)
                            .append(" ADD CONSTRAINT ")
                            .append(constraintName)
                            .append(" FOREIGN KEY ( ")
                            .append(columnName)
                            .append(" ) REFERENCES ")
                            .append(parentTableName)
                            .append(" ( ")
                            .append(referentColumnName)
                            .append(" )")
                            .append(deleteClause)
                            .append(" ;");

                    alerter.info(sb.toString());

                    PreparedStatement stmt = targetConnection.prepareStatement(sb.toString());
                    stmt.executeUpdate();
                    stmt.close();
                }
            }
        }
        rs.close();
    }

    /** Converts a java.sql.DatabaseMetaData delete rule to a PostgreSQL ON DELETE clause. */
    static String toDeleteClause(final short deleteRule) {
        // Restrict (1) and no action (3) fall through to the default and get no clause.
        switch (deleteRule) {
                // java.sql.DatabaseMetaData#importKeyCascade
            case 0:
                return " ON DELETE CASCADE";
                // java.sql.DatabaseMetaData#importKeySetNull
            case 2:
                return " ON DELETE SET NULL";
                // java.sql.DatabaseMetaData#importKeySetDefault
            case 4:
                return " ON DELETE SET DEFAULT";
                // Any other rule uses the PostgreSQL default
            default:
                return "";
        }
    }

    /**
     * Collects non-key indexes per table and recreates each one on the target, as UNIQUE where H2
     * reports it as unique. Indexes whose names start with FK or PRIMARY_KEY are skipped; indexes
     * are matched to their tables by table name.
     */
    private void migrateIndexes(
            final Connection sourceConnection, final Connection targetConnection)
            throws SQLException {
        Map<String, Map<String, List<String>>> indexKeys = new HashMap<>();
        // Maintain a mapping that helps in finding whether an index is UNIQUE or NOT.
        Map<String, Boolean> uniqueIndexMap = new HashMap<>();
        DatabaseMetaData md = sourceConnection.getMetaData();
        ResultSet rs = md.getTables(null, null, "%", new String[] {"TABLE"});
        while (rs.next()) {
            String tableName = rs.getString(3);
            if (tableName.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                continue;
            }
            try (ResultSet rs1 = md.getIndexInfo(null, null, tableName, false, false)) {
                while (rs1.next()) {
                    String column = rs1.getString(9);
                    String indexName = rs1.getString(6);
                    // Column 4 is NON_UNIQUE, so it is negated; column 6 is INDEX_NAME and column
                    // 9 is COLUMN_NAME.
                    Boolean unique = !rs1.getBoolean(4);

                    // Prefix tableName to indexName to obtain the correct value for index uniqueness.
                    uniqueIndexMap.put(tableName + "_" + indexName, unique);

                    // Uniqueness is recorded before this check, so the map may also hold entries
                    // for skipped indexes, and those entries are never read.
                    if (indexName.startsWith("FK") || indexName.startsWith("PRIMARY_KEY")) {
                        continue;
                    }
                    Map<String, List<String>> constraintMap =
                            indexKeys.computeIfAbsent(tableName, k -> new HashMap<>());
                    List<String> columns = constraintMap.computeIfAbsent(indexName, k -> new ArrayList<>());
                    columns.add(column);
                }
            }
        }

        rs.close();
        for (String tableName : indexKeys.keySet()) {
            Map<String, List<String>> indexes = indexKeys.get(tableName);
            for (String indexName : indexes.keySet()) {
                List<String> columns = indexes.get(indexName);
                int columnCount = columns.size();
                // Every index kept in indexKeys had its uniqueness stored first, so this unboxing
                // always finds a value.
                boolean unique = uniqueIndexMap.get(tableName + "_" + indexName);

                StringBuilder sb = new StringBuilder();

                // If the index is unique, then append UNIQUE to the CREATE statement.
                // UNIQUE INDEX will lead to a statement like
                // CREATE UNIQUE INDEX...
                // Otherwise the statement is
                // CREATE INDEX...
                sb.append("CREATE ")
                        .append(unique ? "UNIQUE INDEX " : "INDEX ")
                        .append(indexName)
                        .append(" ON ")
                        .append(tableName)
                        .append(" ( ");

                for (int i = 0; i < columnCount; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(columns.get(i));
                }

                sb.append(" ) ;");

                alerter.info(sb.toString());

                PreparedStatement stmt = targetConnection.prepareStatement(sb.toString());
                stmt.executeUpdate();
                stmt.close();
            }
        }
    }

    /**
     * Migrates sequences from H2 to PostgreSQL. Each sequence is recreated on the new database with the same name,
     * increment, minimum value, maximum value and cycle flag, and restarted after the values H2 may have cached.
     */
    private void migrateSequences(
            final Connection sourceConnection, final Connection targetConnection)
            throws SQLException {
        // Only sequences that H2 does not mark as generated are recreated here. Each one is
        // dropped, created with the same bounds and cycle flag, and then restarted at the value
        // nextValueFor computes.
        try (Statement stmt = sourceConnection.createStatement();
                ResultSet rs =
                        stmt.executeQuery(
                                "SELECT sequence_name, current_value, increment, cache, min_value, max_value, is_cycle"
                                        + " FROM information_schema.sequences WHERE is_generated = false")) {
            while (rs.next()) {
                String sequenceName = rs.getString(1);
                long currentValue = rs.getLong(2);
                long increment = rs.getLong(3);
                long cache = rs.getLong(4);
                long minValue = rs.getLong(5);
                long maxValue = rs.getLong(6);
                boolean cycle = rs.getBoolean(7);

                if (sequenceName.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                    continue;
                }

                // An increment of 0 is treated as 1, and a cache below 1 is treated as 1, so the
                // restart value is always at least one step past the current value.
                if (increment == 0) {
                    increment = 1;
                }
                if (cache < 1) {
                    cache = 1;
                }

                StringBuilder dropSequenceSql = new StringBuilder();
                // Dropping first lets a rerun succeed; CASCADE also removes column defaults that
                // depend on the old sequence.
                dropSequenceSql.append("DROP SEQUENCE IF EXISTS ").append(sequenceName).append(" CASCADE ;");

                try (Statement updateStmt = targetConnection.createStatement()) {
                    alerter.info(dropSequenceSql.toString());

                    updateStmt.executeUpdate(dropSequenceSql.toString());

                    StringBuilder createSequenceSql = new StringBuilder();
                    // No START is given because the ALTER below sets the restart value.
                    createSequenceSql
                            .append("CREATE SEQUENCE ")
                            .append(sequenceName)
                            .append(" INCREMENT BY ")
                            .append(increment)
                            .append(" MINVALUE ")
                            .append(minValue)
                            .append(" MAXVALUE ")
                            .append(maxValue)
                            .append(cycle ? " CYCLE" : " NO CYCLE")
                            .append(" ;");

                    alerter.info(createSequenceSql.toString());

                    updateStmt.executeUpdate(createSequenceSql.toString());

                    StringBuilder alterSequenceSql = new StringBuilder();
                    alterSequenceSql
                            .append("ALTER SEQUENCE ")
                            .append(sequenceName)
                            .append(" RESTART WITH ")
                            .append(nextValueFor(currentValue, increment, cache, minValue, maxValue))
                            .append(" ;");

                    alerter.info(alterSequenceSql.toString());

                    updateStmt.executeUpdate(alterSequenceSql.toString());
                }
            }
        }
    }

    /**
     * Skips every value H2 may have handed out from its cache: current + cache × increment,
     * clamped to the range from min to max. For example, current 100, increment 1 and cache 32
     * give 132. Increment -1 with min 1 gives 68, and a result that overflows is clamped to max.
     */
    private long nextValueFor(long current, long increment, long cache, long min, long max) {
        long skip = saturatingMultiply(cache, increment);
        long candidate = saturatingAdd(current, skip);
        return Math.max(min, Math.min(max, candidate));
    }

    /**
     * On overflow, returns the limit that matches the true sign of the product: positive when both
     * signs agree, otherwise negative. With a positive cache and increment -5, for instance, an
     * overflow gives Long.MIN_VALUE.
     */
    private static long saturatingMultiply(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException e) {
            boolean resultPositive = (a > 0) == (b > 0);
            return resultPositive ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
    }

    /**
     * Addition can only overflow when both operands share a sign, so the sign of b alone tells
     * which limit to return.
     */
    private static long saturatingAdd(long a, long b) {
        try {
            return Math.addExact(a, b);
        } catch (ArithmeticException e) {
            return (b > 0) ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
    }
}
