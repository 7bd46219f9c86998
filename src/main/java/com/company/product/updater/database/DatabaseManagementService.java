package com.company.product.updater.database;

import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.updater.updates.v10_6.InsertProductConfiguration;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.apache.commons.lang3.StringUtils;

/**
 * Reaches the product's databases before and beside Hibernate: their connection settings (kept in
 * userdata/config.properties), checks of connection, use and compatibility, custom updates over
 * plain JDBC, and the Liquibase change logs that bring a database to the current schema.
 * <p>
 * The master tenant's database is the configured one. A tenant's embedded database lies in
 * userdata/tenants/&lt;tid&gt; under the master database's file name; a tenant's external
 * database is named after the master's with "_&lt;tid&gt;" appended.
 */
public class DatabaseManagementService {

    /**
     * For update steps that do not touch a database.
     */
    public static final DatabaseManagementService EMPTY = new DatabaseManagementService(null);

    public static final String DATABASE_URL = "database.url";
    public static final String DATABASE_USER = "database.user";
    public static final String DATABASE_PASSWORD = "database.password";
    public static final String DATABASE_DRIVER = "database.driver";
    public static final String DATABASE_DIALECT = "database.dialect";
    public static final String DATABASE_PATH = "database.path";
    public static final String DATABASE_ENCRYPTION_KEY = "database.encryption.key";

    static final String DEFAULT_DATABASE_PATH = "userdata/database/product";
    static final String H2_DRIVER = "org.h2.Driver";
    static final String H2_DIALECT = "org.hibernate.dialect.H2Dialect";
    static final String TENANTS_FOLDER = "userdata/tenants";

    /**
     * What runCustomUpdate does on the database's connection.
     */
    @FunctionalInterface
    public interface ConnectionCallback {
        void execute(Connection connection) throws Exception;
    }

    private final UserdataSettingsServiceImpl userdataSettingsService;

    public DatabaseManagementService(UserdataSettingsServiceImpl userdataSettingsService) {
        this.userdataSettingsService = userdataSettingsService;
    }

    //region settings

    private String setting(String name) {
        return userdataSettingsService.getValue(name);
    }

    /**
     * The path of the master's embedded database file (without extension); null for an external
     * database. Without any configuration the embedded default is used.
     */
    public String getDatabasePath() {
        String url = setting(DATABASE_URL);
        String path = setting(DATABASE_PATH);
        if (StringUtils.isNotEmpty(path)) {
            return path;
        }
        return StringUtils.isEmpty(url) ? DEFAULT_DATABASE_PATH : null;
    }

    public String getDatabaseUrl() {
        String url = setting(DATABASE_URL);
        return StringUtils.isNotEmpty(url) ? url : h2Url(getDatabasePath());
    }

    public String getDatabaseDialect() {
        return StringUtils.defaultIfEmpty(setting(DATABASE_DIALECT), H2_DIALECT);
    }

    public String getDatabaseEncryptionKey() {
        return setting(DATABASE_ENCRYPTION_KEY);
    }

    public void overwriteDatabaseDialect(String dialect) {
        userdataSettingsService.addSetting(DATABASE_DIALECT, dialect);
    }

    public void overwriteDatabaseSettings(OverwriteDatabaseSettingsRequest request) throws DatabaseManagementServiceException {
        try {
            userdataSettingsService.addSetting(DATABASE_DRIVER, StringUtils.defaultString(request.getDriverClass()));
            userdataSettingsService.addSetting(DATABASE_DIALECT, StringUtils.defaultString(request.getDialect()));
            userdataSettingsService.addSetting(DATABASE_URL, StringUtils.defaultString(request.getUrl()));
            userdataSettingsService.addSetting(DATABASE_PATH, StringUtils.defaultString(request.getDatabasePath()));
            userdataSettingsService.addSetting(DATABASE_USER, StringUtils.defaultString(request.getUser()));
            userdataSettingsService.addSetting(DATABASE_PASSWORD, StringUtils.defaultString(request.getPassword()));
        } catch (RuntimeException e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    private static String h2Url(String path) {
        return "jdbc:h2:" + new File(path).getAbsolutePath();
    }

    /**
     * The connection settings of a tenant's database.
     */
    public DatabaseConfiguration getConfigurationFor(String tid, boolean masterTenant) {
        String path = getDatabasePath();
        String url = getDatabaseUrl();
        if (!masterTenant) {
            if (path != null) {
                path = new File(new File(TENANTS_FOLDER, tid), new File(path).getName()).getPath();
                url = h2Url(path);
            } else {
                url = tenantUrl(url, tid);
            }
        }
        return getConfigurationFor(tid, masterTenant, url, path,
            StringUtils.defaultIfEmpty(setting(DATABASE_DRIVER), path != null ? H2_DRIVER : null), getDatabaseDialect(),
            StringUtils.defaultIfEmpty(setting(DATABASE_USER), path != null ? "sa" : null), StringUtils.defaultString(setting(DATABASE_PASSWORD)));
    }

    public DatabaseConfiguration getConfigurationFor(String tid, boolean masterTenant, String url, String databasePath, String driverClass,
                                                     String dialect, String user, String password) {
        return new DatabaseConfiguration(tid, masterTenant, url, databasePath, driverClass, dialect, user, password);
    }

    /**
     * "jdbc:postgresql://host:5432/product?ssl=true" gives "jdbc:postgresql://host:5432/product_tid?ssl=true".
     */
    private static String tenantUrl(String url, String tid) {
        String suffix = "_" + tid.replace("-", "").toLowerCase();
        int query = url.indexOf('?');
        return query < 0 ? url + suffix : url.substring(0, query) + suffix + url.substring(query);
    }

    //endregion

    //region connections and checks

    private static Connection connect(DatabaseConfiguration dc) throws SQLException, ClassNotFoundException {
        if (StringUtils.isNotEmpty(dc.getDriverClass())) {
            Class.forName(dc.getDriverClass());
        }
        return DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
    }

    /**
     * Whether the database answers within the timeout (seconds).
     */
    public boolean checkDatabaseConnection(DatabaseConfiguration dc, String configPath, int timeoutSeconds) throws DatabaseManagementServiceException {
        DriverManager.setLoginTimeout(timeoutSeconds);
        try (Connection connection = connect(dc)) {
            return connection.isValid(timeoutSeconds);
        } catch (SQLException e) {
            return false;
        } catch (ClassNotFoundException e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    /**
     * Whether the query finds no row (no product table: an empty database).
     */
    public boolean checkDatabaseEmpty(Connection connection, String emptyCheckQuery) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(emptyCheckQuery);
             ResultSet rs = statement.executeQuery()) {
            return !rs.next();
        }
    }

    /**
     * Whether this server may use the database: it is empty, or no other server has marked it
     * alive within the last aliveSeconds. The alive query gives the database's current time and
     * the last alive mark, both in epoch seconds.
     */
    public boolean checkDatabaseBeingUsed(DatabaseConfiguration dc, String configPath, String aliveQuery, String emptyCheckQuery, long aliveSeconds)
            throws DatabaseManagementServiceException {
        try (Connection connection = connect(dc)) {
            return checkDatabaseBeingUsed(connection, aliveQuery, emptyCheckQuery, aliveSeconds);
        } catch (SQLException | ClassNotFoundException | NumberFormatException e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    public boolean checkDatabaseBeingUsed(Connection connection, String aliveQuery, String emptyCheckQuery, long aliveSeconds) throws SQLException {
        if (checkDatabaseEmpty(connection, emptyCheckQuery)) {
            return true;
        }
        try (PreparedStatement statement = connection.prepareStatement(aliveQuery);
             ResultSet rs = statement.executeQuery()) {
            if (!rs.next()) {
                return true;
            }
            long now = rs.getLong(1);
            String alive = rs.getString(2);
            if (StringUtils.isBlank(alive)) {
                return true;
            }
            return now - Long.parseLong(alive.trim()) >= aliveSeconds;
        }
    }

    public CheckCompatibleDatabaseResponse checkCompatibleDatabaseDetailed(DatabaseConfiguration dc, String configPath, String version,
                                                                           boolean multitenancyModeEnabled, String versionQuery, String multitenancyQuery,
                                                                           String emptyCheckQuery, String encryptionKey, String encryptionTestQuery)
            throws DatabaseManagementServiceException {
        try (Connection connection = connect(dc)) {
            return checkCompatibleDatabase(connection, version, multitenancyModeEnabled, versionQuery, multitenancyQuery, emptyCheckQuery,
                encryptionKey, encryptionTestQuery);
        } catch (SQLException | ClassNotFoundException e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    /**
     * Compares the database's product configuration with this product's: the database must not
     * belong to a newer version, must be of the same tenancy mode, and its encryption test value
     * must open with the key.
     */
    public CheckCompatibleDatabaseResponse checkCompatibleDatabase(Connection connection, String version, boolean multitenancyModeEnabled,
                                                                   String versionQuery, String multitenancyQuery, String emptyCheckQuery,
                                                                   String encryptionKey, String encryptionTestQuery) throws SQLException {
        CheckCompatibleDatabaseResponse response = new CheckCompatibleDatabaseResponse();
        if (checkDatabaseEmpty(connection, emptyCheckQuery)) {
            return response.setEmptyDatabase(true).setCompatible(true).setState(CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.COMPATIBLE);
        }
        String databaseVersion = readValue(connection, versionQuery);
        if (databaseVersion == null) {
            return response.setProductConfigurationChangeSetApplied(false).setCompatible(false);
        }
        response.setProductConfigurationChangeSetApplied(true);

        if (compareVersions(databaseVersion, version) > 0) {
            return response.setVersion(databaseVersion).setCompatible(false).setState(CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.NONE);
        }
        boolean databaseMultitenancy = Boolean.parseBoolean(StringUtils.trim(readValue(connection, multitenancyQuery)));
        if (databaseMultitenancy != multitenancyModeEnabled) {
            return response.setCompatible(false).setState(databaseMultitenancy
                ? CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.SINGLE_TO_MULTI
                : CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.MULTI_TO_SINGLE);
        }
        String testValue = readValue(connection, encryptionTestQuery);
        if (StringUtils.isNotEmpty(testValue) && !InsertProductConfiguration.isEncryptedTestValueValid(testValue, encryptionKey)) {
            return response.setInvalidKey(true).setCompatible(false).setState(CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.NONE);
        }
        return response.setCompatible(true).setState(CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.COMPATIBLE);
    }

    private static String readValue(Connection connection, String query) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(query);
             ResultSet rs = statement.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Compares dotted versions number by number ("11.10.0" is newer than "11.9.2").
     */
    public static int compareVersions(String v1, String v2) {
        String[] a = StringUtils.defaultString(v1).trim().split("\\.");
        String[] b = StringUtils.defaultString(v2).trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && StringUtils.isNumeric(a[i]) ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && StringUtils.isNumeric(b[i]) ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    //endregion

    //region updates

    /**
     * Writes the product configuration values. The statement pattern names the setting with {0}
     * and the value with {1}; both are passed as parameters.
     */
    public void saveProductConfiguration(DatabaseConfiguration dc, String configPath, String statementPattern, Map<String, String> properties)
            throws DatabaseManagementServiceException {
        boolean nameFirst = statementPattern.indexOf("{0}") < statementPattern.indexOf("{1}");
        String sql = statementPattern.replace("{0}", "?").replace("{1}", "?");
        try (Connection connection = connect(dc);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Map.Entry<String, String> property : properties.entrySet()) {
                statement.setString(nameFirst ? 1 : 2, property.getKey());
                statement.setString(nameFirst ? 2 : 1, property.getValue());
                statement.executeUpdate();
            }
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException | ClassNotFoundException e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    /**
     * Runs the callback on a connection to the database, committing what it did unless it
     * switched to autocommit; on failure its work is rolled back.
     *
     * @param updateName names the update in the log, may be null
     */
    public void runCustomUpdate(DatabaseConfiguration dc, String updateName, String configPath, ConnectionCallback callback)
            throws DatabaseManagementServiceException {
        if (updateName != null) {
            System.out.println("Running custom update " + updateName + " on " + dc.getUrl());
        }
        try (Connection connection = connect(dc)) {
            connection.setAutoCommit(false);
            try {
                callback.execute(connection);
                // a callback may close the database (H2's SHUTDOWN COMPACT); nothing is left to commit then
                if (!connection.isClosed() && !connection.getAutoCommit()) {
                    connection.commit();
                }
            } catch (Exception e) {
                if (!connection.isClosed() && !connection.getAutoCommit()) {
                    connection.rollback();
                }
                throw e;
            }
        } catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    /**
     * Brings the database to the current schema: an empty database gets the initial schema first,
     * then the change log runs. Change logs missing from the class path are skipped.
     */
    public void runLiquibaseScripts(RunScriptsRequest request) throws DatabaseManagementServiceException {
        try (Connection connection = connect(request.getDc())) {
            boolean empty = checkDatabaseEmpty(connection, request.getEmptyCheckQuery());
            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            ClassLoaderResourceAccessor resources = new ClassLoaderResourceAccessor(getClass().getClassLoader());
            if (empty && isOnClassPath(request.getInitialDbSchemaPath())) {
                update(new Liquibase(request.getInitialDbSchemaPath(), resources, database), request, "initial schema");
            }
            if (isOnClassPath(request.getChangelogDbSchemaPath())) {
                update(new Liquibase(request.getChangelogDbSchemaPath(), resources, database), request, "change log");
            }
        } catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    /**
     * A change log that this build does not ship is skipped, and said so.
     */
    private boolean isOnClassPath(String path) {
        if (path == null) {
            return false;
        }
        if (getClass().getClassLoader().getResource(path) == null) {
            System.out.println("No change log " + path + " on the class path, skipped.");
            return false;
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    private static void update(Liquibase liquibase, RunScriptsRequest request, String what) throws Exception {
        if (request.isTrackUpdateChangesets()) {
            List<ChangeSet> pending = liquibase.listUnrunChangeSets(new Contexts(), new LabelExpression());
            System.out.println("Build " + request.getCurrentBuild() + ": " + pending.size() + " change sets of the " + what + " to run on "
                + request.getDc().getUrl());
            for (ChangeSet changeSet : pending) {
                System.out.println("  " + changeSet.getId() + " by " + changeSet.getAuthor() + " in " + changeSet.getFilePath());
            }
        }
        liquibase.update(new Contexts(), new LabelExpression());
    }

    //endregion
}
