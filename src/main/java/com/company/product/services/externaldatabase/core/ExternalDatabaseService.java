/*
 * Chooses and changes the PostgreSQL server and database that back the application. It reads the
 * current connection settings from the master database configuration, tests and classifies a
 * candidate target over plain JDBC, and then migrates to it, switches to it, or only updates the
 * credentials. Type-specific work goes to a DatabaseTypeServiceIntegration looked up by database
 * type: the current setup's integration runs migrate and switch, while the target's integration
 * checks and creates databases. Imports fill a temporary database, commit it over the live name
 * and then clean up, all under a static lock that callers can also take through acquireImportLock.
 * JDBC URLs are built and parsed by shared helpers around one pattern, and database names are
 * compared in URL-encoded form so that differently escaped spellings of one name match.
 */
package com.company.product.services.externaldatabase.core;

import com.company.product.PlatformConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.annotations.N;
import com.company.product.services.externaldatabase.core.call.ApplyDatabaseSettingsRequest;
import com.company.product.services.externaldatabase.core.call.ApplyDatabaseSettingsResponse;
import com.company.product.services.externaldatabase.core.call.CheckTargetDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.CheckTargetDatabaseResponse;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.TestConnectionRequest;
import com.company.product.services.externaldatabase.core.call.TestConnectionResponse;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.externaldatabase.core.operation.SwitchDatabaseOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;
import com.company.product.utils.Utils;
import com.ibm.icu.text.MessageFormat;

import jakarta.annotation.PreDestroy;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service bean whose collaborators are field-injected; the alerter and the session factory
 * are chosen by bean name through their qualifiers.
 */
@Service
public class ExternalDatabaseService {

    /**
     * Receives the errors caught by the explicit finally-block closes and by import cleanup, so
     * failures while releasing resources are logged instead of replacing a method's own result or
     * exception.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Used only by importDatabase, to clear statistics and evict second-level cache regions around
     * replacing the imported database.
     */
    @Autowired
    @Qualifier("sessionFactory")
    protected SessionFactory sessionFactory;

    /**
     * Supplies a map from database type to its DatabaseTypeServiceIntegration. Each type-specific
     * step goes through the entry for the relevant type, including version checks, database
     * existence and creation, migration, switching, export and import.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Started by initialize and shut down when the bean is destroyed; connection validity is read
     * from a static method of the watchdog class rather than from this instance.
     */
    @Autowired
    protected ExternalDatabaseWatchdog externalDatabaseWatchdog;

    /**
     * Provides the current database configuration, URL and encryption key. It also runs the
     * emptiness, compatibility and in-use checks on open connections, and supplies
     * runCustomUpdate, which import uses to run each step against a given configuration.
     */
    @Autowired
    protected DatabaseManagementService databaseManagementService;

    /**
     * Consulted only to report the state of a database switch.
     */
    @Autowired
    private SwitchDatabaseOperation switchDatabaseOperation;

    /**
     * Supplies the tenant map whose keys feed per-tenant database names; whether multitenancy mode
     * is on is read from its static method.
     */
    @Autowired
    protected MultitenancyInfoService multitenancyInfoService;

    /**
     * Prefix of the temporary database that each import fills before committing it;
     * newTempDatabaseName appends a random UUID.
     */
    private static final String DATABASE_TEMP_NAME_PREFIX = "product_db_temp_";
    private static final Pattern DATABASE_JDBC_URL_PATTERN = Pattern.compile("jdbc:(.+?)://(.+?):(\\d+?)/(.+?)\\?(.+?)$");
    /**
     * Static, so one lock is shared by every instance. importDatabase holds it from before
     * preparing the temporary database until after cleanup, and acquireImportLock hands it to
     * callers. Because the lock is reentrant, a thread that already holds a lease can run
     * importDatabase itself without blocking.
     */
    private static final Lock IMPORT_LOCK = new ReentrantLock();

    /**
     * Package-private and carries no lifecycle annotation, so the watchdog starts only when code
     * in this package calls this method.
     */
    void initialize() {
        externalDatabaseWatchdog.start();
    }

    public boolean isDatabaseConnectionValid() {
        return ExternalDatabaseWatchdog.isDatabaseConnectionValid();
    }

    /**
     * Runs when the container destroys the bean and stops the watchdog, giving the maintenance
     * stop reason as its message key.
     */
    @PreDestroy
    public void destroyMe() {
        externalDatabaseWatchdog.shutdown(externalDatabaseWatchdog, null, Lang.toKey("services.maintenance.stop.reason"));
    }

    @RunAsMasterTenant
    public boolean isExternalDatabaseUsed() {
        // The database counts as external when the master configuration path is not an embedded
        // one; it is read with the same "0" and true arguments that getCurrentDatabaseSettings
        // uses.
        return !DatabaseConfiguration.isEmbedded("0", true, databaseManagementService.getDatabasePath());
    }

    @RunAsMasterTenant
    public SwitchDatabaseState getSwitchDatabaseState() {
        return switchDatabaseOperation.getSwitchDatabaseState();
    }

    /**
     * Checks whether a candidate target can be used and reports a success, or a failure with a
     * localized message; SQLExceptions from the checks become failure responses rather than being
     * thrown. It connects first to the server's default database, because the named database may
     * not exist yet. It returns early when only the credentials changed or nothing changed.
     * Otherwise it checks, in order, the server version, the right to create missing databases,
     * whether the database exists, whether it has an EVENTS table, compatibility, and whether the
     * database is in use.
     */
    @RunAsMasterTenant
    public TestConnectionResponse testConnection(TestConnectionRequest request) throws ExternalDatabaseServiceException {
        DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
        // The first URL names the requested database. The second is built with a null name, points
        // only at the server, and the integration turns it into the URL of the default database
        // used for the first connection.
        String url = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), request.getDatabaseName());
        String serverUrl = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), null);
        String defaultDatabaseUrl = integration.getDefaultDatabaseUrl(serverUrl);

        String productVersion = "";
        String username = request.getUsername();
        // For an embedded setup this holds only the INTERNAL type. The type comparison that opens
        // both flags below is then false, and the && stops before the unset host, name and
        // credentials are read.
        DatabaseSettings settings = getCurrentDatabaseSettings();
        // True only when type, canonical database name, host, port, username and password all
        // match the current settings, that is, when the request names the database already in use
        // with the same login.
        boolean noChanged = settings.getType().equals(request.getType()) &&
                           Objects.equals(canonicalizeDatabaseName(settings.getDatabaseName()),
                                          canonicalizeDatabaseName(request.getDatabaseName())) &&
                           settings.getHost().equals(request.getHost()) &&
                           Objects.equals(settings.getPort(), request.getPort()) &&
                           settings.getUsername().equals(username) &&
                           settings.getPassword().equals(request.getPassword());

        // True when the location matches but the username or password differs. It cannot be true
        // at the same time as noChanged, and it later selects the password-change failure message
        // in the SQLException handler.
        boolean isOnlyCredentialChanged = settings.getType().equals(request.getType()) &&
                 Objects.equals(canonicalizeDatabaseName(settings.getDatabaseName()),
                                canonicalizeDatabaseName(request.getDatabaseName())) &&
                 settings.getHost().equals(request.getHost()) &&
                 Objects.equals(settings.getPort(), request.getPort()) &&
                 (!settings.getUsername().equals(username) || !settings.getPassword().equals(request.getPassword())) ;

        // Name validation runs only when the target location differs from the current one, so the
        // name already configured is not rejected here; a validation SQLException becomes a
        // failure response carrying its description.
        if (!isSameConfiguredDatabase(settings, request.getType(), request.getDatabaseName(), request.getHost(), request.getPort())) {
            try {
                integration.validateConfiguredDatabaseName(
                        request.getDatabaseName(),
                        MultitenancyInfoService.isMultitenancyModeEnabled());
            } catch (SQLException e) {
                return TestConnectionResponse.fail(Utils.getDescription(e));
            }
        }

        try {
            Connection conn = null;
            Statement statement = null;
            ResultSet rs = null;
            try {
                // This first connection proves that the server accepts the given login; if it
                // fails, the SQLException handler at the end picks the message.
                conn = DriverManager.getConnection(defaultDatabaseUrl, username, request.getPassword());
                // For the database already configured, reconnecting to it by name is the whole
                // test: the version, permission, compatibility and in-use checks are skipped, and
                // the finally block closes the connection.
                if(noChanged || isOnlyCredentialChanged) {
                    conn.close();
                    conn = DriverManager.getConnection(url, username, request.getPassword());
                    return TestConnectionResponse.succeed(productVersion);
                }

                boolean isSupportedVersion = integration.checkSupportedVersion(conn);
                if (!isSupportedVersion) {
                    return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.wrong.version"));
                }

                // Permission is asked for only when one of the required databases, the named one
                // plus one per tenant, is missing.
                if (!canCreateRequiredDatabases(integration, conn, request.getDatabaseName(), username)) {
                    return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.no.permissions"));
                }

                boolean isExistingDb = integration.checkExistingDatabaseName(conn, request.getDatabaseName());

                // A database that does not exist yet passes without any data checks.
                if(!isExistingDb) {
                    return TestConnectionResponse.succeed(productVersion);
                }

                // Reconnects to the named database, because the table and settings queries below
                // must run inside it. The default-database connection is closed first, so conn
                // keeps referring to the single open connection that the finally block closes.
                conn.close();
                conn = DriverManager.getConnection(url, username, request.getPassword());

                // The query looks for a table named EVENTS in either letter case; a true result is
                // treated as an empty database, which passes.
                boolean isEmptyDb = databaseManagementService.checkDatabaseEmpty(conn, "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'");
                if(isEmptyDb) {
                    return TestConnectionResponse.succeed(productVersion);
                }

                boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
                String version = VersionService.getProductVersion().getVersion();
                // Receives the running version, the tenancy mode, the queries that read the stored
                // version, the tenancy flag, the marker table and the encryption test value, and
                // the current encryption key, and judges whether the stored data fits this
                // installation.
                CheckCompatibleDatabaseResponse checkCompatibleDatabaseResponse = databaseManagementService.checkCompatibleDatabase(conn, version, multitenancyModeEnabled,
                                                                                                                      "select VALUE from SETTINGS where NAME = 'system.product.version'",
                                                                                                                      "select VALUE from SETTINGS where NAME = 'system.mt'",
                                                                                                                      "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
                                                                                                                      databaseManagementService.getDatabaseEncryptionKey(), "select VALUE from SETTINGS where NAME = 'system.encryption.test'");

                // Branch order matters: a reported version, unless the state is NONE, wins over a
                // key mismatch, which wins over the tenancy state. An incompatible result that
                // matches no branch goes on to the in-use check.
                if(!checkCompatibleDatabaseResponse.isCompatible()) {
                    // With state SINGLE_TO_MULTI and a reported version of "5.1", this first
                    // branch returns the generic incompatible message; the tenancy-specific
                    // messages below appear only when the reported version is empty.
                    if(checkCompatibleDatabaseResponse.getState() != CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.NONE
                            && !StringUtils.isEmpty(checkCompatibleDatabaseResponse.getVersion())) {
                        return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.not.compatible.database"));
                    } else if(checkCompatibleDatabaseResponse.isInvalidKey()) {
                        return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.database.key.not.match"));
                    } else if(checkCompatibleDatabaseResponse.getState() == CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.NONE) {
                        // Reached for NONE when the key matched; the message is filled with the
                        // reported version, which may be empty, and the company from the running
                        // version.
                        return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.database.belongs.to.future.product",
                                checkCompatibleDatabaseResponse.getVersion(), VersionService.getProductVersion().getCompany()));
                    } else if(checkCompatibleDatabaseResponse.getState() == CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.SINGLE_TO_MULTI) {
                        return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.database.belongs.to.multi.tenant", VersionService.getProductVersion().getCompany()));
                    } else if(checkCompatibleDatabaseResponse.getState() == CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.MULTI_TO_SINGLE) {
                        return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.database.belongs.to.single.tenant", VersionService.getProductVersion().getCompany()));
                    }
                }

                // The query reads the server's current epoch seconds together with the stored
                // alive value, and the service compares the two using DB_ALIVE_IN_SECONDS; a false
                // result fails with the being-used message.
                boolean checkBeingUsedDb = databaseManagementService.checkDatabaseBeingUsed(conn, "select cast(extract(epoch from now()) as int), VALUE from SETTINGS where NAME = 'system.product.alive'", "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'", PlatformConstants.DB_ALIVE_IN_SECONDS);
                if(!checkBeingUsedDb) {
                    return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.connection.being.used.failed"));
                }

                // Logged only when every check on an existing, non-empty database has passed; the
                // earlier successes return without this entry.
                alerter.l7info("services.externaldatabase.test.connection.successfully", url);
            } finally {
                // Each close is attempted separately and a failure is only logged, so one failing
                // close neither skips the others nor replaces the return value or the SQLException
                // being handled.
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }
        } catch (SQLException e) {
            // The order of the checks decides the message: privilege problems first, then a
            // credential-only change, then a rejected password, then the raw description. For
            // example, a credential-only change that is refused with state 28P01 reports the
            // password-change failure, not the invalid-password message.
            alerter.error(e);
            if(isPostgresInsufficientPrivilege(e)) {
                return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.no.permissions"));
            }

            if(isOnlyCredentialChanged) {
                return TestConnectionResponse.fail(Lang.get("services.externaldatabase.password.change.failed"));
            }
            if(isPostgresInvalidPassword(e)) {
                return TestConnectionResponse.fail(Lang.get("services.externaldatabase.settings.invalid.password"));
            }
            return TestConnectionResponse.fail(Utils.getDescription(e));
        }
        // Reached after the in-use check passes, including for an incompatible result that matched
        // none of the branches above.
        return TestConnectionResponse.succeed(productVersion);
    }

    /**
     * Looks only at this exception, not at its causes: the SQL state is checked first and the
     * message text second.
     */
    private boolean isPostgresInvalidPassword(SQLException e) {
        if(e == null) {
            return false;
        }

        String msg, sqlState = e.getSQLState();

        // SQL state code for invalid password
        if("28P01".equals(sqlState)) {
            return true;
        }


        // String checking for invalid password
        msg = e.getMessage();
        if(msg == null) {
            return false;
        }
        // Lower-casing lets "Password authentication failed" match as well as the lower-case form.
        msg = msg.toLowerCase();

        return  msg.contains("password authentication failed") || msg.contains("invalid password");
    }

    /**
     * Walks the cause chain, so an SQLException wrapped inside another exception, such as one
     * caught in applyDatabaseSettings, is still found; links that are not SQLExceptions are
     * skipped. A match is either the state 42501 or one of two permission-denied phrases in any
     * letter case.
     */
    private boolean isPostgresInsufficientPrivilege(Throwable t) {
        for (Throwable current = t; current != null; current = current.getCause()) {
            if(current instanceof SQLException) {
                SQLException e = (SQLException) current;
                if("42501".equals(e.getSQLState())) {
                    return true;
                }

                // String checking for permission denied.
                String msg = e.getMessage();
                if(msg == null) {
                    // The loop's update step still moves on to the cause, so an SQLException
                    // without a message does not end the walk.
                    continue;
                }
                msg = msg.toLowerCase();
                if(msg.contains("permission denied for database") ||
                   msg.contains("permission denied to create database")) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Returns the answer of canCreateDatabase at the first required name that does not exist, and
     * returns true without asking when all of them exist. With names main, main_t1 and main_t2,
     * where main exists and main_t1 does not, canCreateDatabase decides and main_t2 is never
     * looked up.
     */
    private boolean canCreateRequiredDatabases(DatabaseTypeServiceIntegration integration, Connection connection, String databaseName, String username) throws SQLException {
        for (String name : getRequiredDatabaseNames(databaseName)) {
            if (!integration.checkExistingDatabaseName(connection, name)) {
                return integration.canCreateDatabase(connection, username);
            }
        }
        return true;
    }

    /**
     * Lists the base name first, then, in multitenancy mode, one name per tenant id with dashes
     * turned into underscores. Base "main" and tenant "ab-cd" therefore add "main_ab_cd"; tenant
     * order follows the key set's iteration order.
     */
    private List<String> getRequiredDatabaseNames(String databaseName) {
        List<String> names = new ArrayList<String>();
        names.add(databaseName);
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            for (String tid : multitenancyInfoService.getTenants().keySet()) {
                names.add(databaseName + "_" + tid.replaceAll("-", "_"));
            }
        }
        return names;
    }

    /**
     * Classifies the target as existing or not, empty or not and compatible or not, or marks the
     * request as a credential update. Unlike testConnection, any failure inside the checks is
     * thrown, wrapped in ExternalDatabaseServiceException.
     */
    @RunAsMasterTenant
    public CheckTargetDatabaseResponse checkTargetDatabase(CheckTargetDatabaseRequest request) throws ExternalDatabaseServiceException {
        DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
        String url = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), request.getDatabaseName());
        String serverUrl = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), null);
        String defaultDatabaseUrl = integration.getDefaultDatabaseUrl(serverUrl);

        Connection conn = null;
        Statement statement = null;
        DatabaseSettings settings = getCurrentDatabaseSettings();
        // Unlike the flag of the same name in testConnection, this one does not compare
        // credentials. Any request for the current location, even with unchanged credentials, is
        // answered as a credential update without opening a connection.
        boolean isOnlyCredentialChanged = settings.getType().equals(request.getType()) &&
                Objects.equals(canonicalizeDatabaseName(settings.getDatabaseName()),
                        canonicalizeDatabaseName(request.getDatabaseName())) &&
                settings.getHost().equals(request.getHost()) &&
                Objects.equals(settings.getPort(), request.getPort());
        if(isOnlyCredentialChanged) {
            return new CheckTargetDatabaseResponse().setExisting(true).setUpdateCredentials(true).setCompatible(true);
        }

        try {
            conn = DriverManager.getConnection(defaultDatabaseUrl, request.getUsername(), request.getPassword());
            boolean isExistingDb = integration.checkExistingDatabaseName(conn, request.getDatabaseName());
            // The default-database connection is closed as soon as existence is known. conn is
            // then reassigned to the named-database connection below, which the finally block
            // closes.
            conn.close();

            if(!isExistingDb) {
                // A database that does not exist counts as empty and compatible.
                return new CheckTargetDatabaseResponse().setExisting(false).setEmpty(true).setCompatible(true);
            }

            conn = DriverManager.getConnection(url, request.getUsername(), request.getPassword());

            // Without the EVENTS marker table, a database with no user relations is reported as
            // empty and compatible, while one that holds other relations is reported as non-empty
            // and incompatible.
            boolean hasProductMarker = !databaseManagementService.checkDatabaseEmpty(conn, "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'");
            if(!hasProductMarker) {
                if(!integration.hasUserRelations(conn)) {
                    return new CheckTargetDatabaseResponse().setExisting(true).setEmpty(true).setCompatible(true);
                }
                return new CheckTargetDatabaseResponse().setExisting(true).setEmpty(false).setCompatible(false);
            }

            boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
            String version = VersionService.getProductVersion().getVersion();
            CheckCompatibleDatabaseResponse checkCompatibleDatabaseResponse = databaseManagementService.checkCompatibleDatabase(conn, version, multitenancyModeEnabled,
                    "select VALUE from SETTINGS where NAME = 'system.product.version'",
                    "select VALUE from SETTINGS where NAME = 'system.mt'",
                    "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
                    databaseManagementService.getDatabaseEncryptionKey(), "select VALUE from SETTINGS where NAME = 'system.encryption.test'");

            // The response gives no reason for an incompatibility, unlike the messages
            // testConnection builds from the same check.
            if(!checkCompatibleDatabaseResponse.isCompatible()) {
                return new CheckTargetDatabaseResponse().setExisting(true).setEmpty(false).setCompatible(false);
            }

            return new CheckTargetDatabaseResponse().setExisting(true).setEmpty(false).setCompatible(true);
        } catch (Throwable t) {
            // Throwable is caught, so runtime errors from the integration or the management
            // service are wrapped as well.
            throw new ExternalDatabaseServiceException(t);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            // Close failures are only logged, so they do not replace the response or the wrapped
            // exception.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    @RunAsMasterTenant
    public DatabaseSettings getCurrentDatabaseSettings() throws ExternalDatabaseServiceException {
        try {
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
            if (dc.isEmbedded()) {
                return new DatabaseSettings().setType(CommonConstants.DATABASE_TYPE.INTERNAL);
            }

            Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(dc.getUrl());
            // A URL without a query string does not match; the exception thrown in that case is
            // caught by the handler below and wrapped again, so callers find it as the cause.
            if (m.find()) {
                String host = m.group(2);
                String port = m.group(3);
                String databaseName = m.group(4);

                // The port group holds only digits, so converting it fails only when the number
                // exceeds the int range, and the same handler wraps that failure.
                return new DatabaseSettings()
                        .setType(CommonConstants.DATABASE_TYPE.POSTGRESQL)
                        .setDatabaseName(databaseName)
                        .setHost(host)
                        .setPort(Integer.valueOf(port))
                        .setUsername(dc.getUser())
                        .setPassword(dc.getPassword());
            } else {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.get.current.database.settings.failed"));
            }
        } catch (Throwable t) {
            throw new ExternalDatabaseServiceException(t);
        }
    }

    /**
     * Resolves two integrations: the current setup's, which runs a migration or switch, and the
     * requested type's, which validates and creates databases on the target. Failures inside the
     * action come back as a failure response, with the no-permissions message when a privilege
     * error is in the cause chain. Failures before the first connection, such as reading settings,
     * looking up integrations or validating the name, are thrown wrapped.
     */
    @RunAsMasterTenant
    public ApplyDatabaseSettingsResponse applyDatabaseSettings(ApplyDatabaseSettingsRequest request) throws ExternalDatabaseServiceException {
        try {
            DatabaseSettings settings = getCurrentDatabaseSettings();
            DatabaseTypeServiceIntegration sourceIntegration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());
            DatabaseTypeServiceIntegration targetIntegration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
            if (!isSameConfiguredDatabase(settings, request.getType(), request.getDatabaseName(), request.getHost(), request.getPort())) {
                targetIntegration.validateConfiguredDatabaseName(
                        request.getDatabaseName(),
                        MultitenancyInfoService.isMultitenancyModeEnabled());
            }

            String url = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), request.getDatabaseName());
            String serverUrl = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), null);
            String defaultDatabaseUrl = targetIntegration.getDefaultDatabaseUrl(serverUrl);

            // Opened for every action and, first of all, proves that the server accepts the login;
            // only migration uses it further, to check permissions and create databases.
            try (Connection dbConnection = DriverManager.getConnection(defaultDatabaseUrl, request.getUsername(), request.getPassword())) {
                if (ApplyDatabaseSettingsRequest.ACTION.MIGRATE.equals(request.getAction())) {
                    migrateDatabase(request, sourceIntegration, targetIntegration, url, dbConnection);
                } else if (ApplyDatabaseSettingsRequest.ACTION.SWITCH.equals(request.getAction())) {
                    switchDatabase(request, sourceIntegration, url);
                } else if (ApplyDatabaseSettingsRequest.ACTION.UPDATE.equals(request.getAction())) {
                    // The named database is connected to before the settings are saved, so new
                    // credentials are stored only after they work against it.
                    try (Connection targetConn = DriverManager.getConnection(url, request.getUsername(), request.getPassword())) {
                        saveDatabaseSettings(request, url);
                    }
                } else {
                    // Thrown inside the try, so an unknown action ends as a failure response built
                    // from this exception rather than as a thrown exception.
                    throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.apply.action.unresolved"));
                }
            } catch(Exception e) {
                alerter.error(e);
                return ApplyDatabaseSettingsResponse.fail(isPostgresInsufficientPrivilege(e) ? Lang.get("services.externaldatabase.test.no.permissions") : Utils.getDescription(e));
            }
            return ApplyDatabaseSettingsResponse.succeed();
        } catch (Throwable t) {
            throw new ExternalDatabaseServiceException(t);
        }
    }

    /**
     * Delegates to the requested type's integration with the target URL and credentials.
     */
    private void saveDatabaseSettings(ApplyDatabaseSettingsRequest request, String url)
            throws ExternalDatabaseServiceException {
        DatabaseTypeServiceIntegration integration =
                integrationLocatorService
                        .getIntegrations(DatabaseTypeServiceIntegration.class)
                        .get(request.getType());
        integration.saveDatabaseSettings(url, "", request.getUsername(), request.getPassword());
    }

    /**
     * Refuses a target that already holds user relations; a database that cannot be connected to
     * makes getConnection throw instead.
     */
    private void checkMigrationTargetIsFree(DatabaseTypeServiceIntegration targetIntegration, String targetUrl, String databaseName, ApplyDatabaseSettingsRequest request) throws SQLException, ExternalDatabaseServiceException {
        try (Connection targetConnection = DriverManager.getConnection(targetUrl, request.getUsername(), request.getPassword())) {
            if (targetIntegration.hasUserRelations(targetConnection)) {
                throw new ExternalDatabaseServiceException(
                        Lang.get("services.externaldatabase.migrate.target.not.empty", databaseName));
            }
        }
    }

    /**
     * A switch requires an existing database that carries the EVENTS marker and passes the
     * compatibility check. The switch itself is run by the current setup's integration, using a
     * request copied from the settings request, including its progress listener.
     */
    private void switchDatabase(ApplyDatabaseSettingsRequest request, DatabaseTypeServiceIntegration sourceIntegration, String url) throws SQLException, ExternalDatabaseServiceException {
        boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        String version = VersionService.getProductVersion().getVersion();
        try (Connection dbConnection = DriverManager.getConnection(url, request.getUsername(), request.getPassword())) {
            // A true result means no EVENTS table was found, so the target is refused as not
            // holding product data.
            if(databaseManagementService.checkDatabaseEmpty(dbConnection,
                    "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'")) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.not.product",
                        request.getDatabaseName()));
            }

            CheckCompatibleDatabaseResponse checkCompatibleDatabaseResponse =
                    databaseManagementService.checkCompatibleDatabase(dbConnection,
                            version, multitenancyModeEnabled,
                            "select VALUE from SETTINGS where NAME = 'system.product.version'",
                            "select VALUE from SETTINGS where NAME = 'system.mt'",
                            "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
                            databaseManagementService.getDatabaseEncryptionKey(), "select VALUE from SETTINGS where NAME = 'system.encryption.test'");
            // Any incompatible result fails the switch with one generic message; the detailed
            // reasons that testConnection gives are not produced here.
            if(!checkCompatibleDatabaseResponse.isCompatible()) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.incompatible"));
            }
            SwitchDatabaseRequest switchRequest = new SwitchDatabaseRequest()
                    .setType(request.getType())
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setDatabaseName(request.getDatabaseName())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setProgressListener(request.getProgressListener());

            sourceIntegration.switchDatabase(switchRequest);
        }
    }

    /**
     * Checks run in this order before anything is created: permission to create missing databases;
     * then, unless the base database is to be created, that it is free of user relations; then
     * that existing tenant databases are free and that every missing tenant name is valid. Only
     * after all of these pass are databases created and the migration run by the current setup's
     * integration.
     */
    private void migrateDatabase(ApplyDatabaseSettingsRequest request, DatabaseTypeServiceIntegration sourceIntegration, DatabaseTypeServiceIntegration targetIntegration, String url, Connection connection) throws SQLException, ExternalDatabaseServiceException {
        if (!canCreateRequiredDatabases(targetIntegration, connection, request.getDatabaseName(), request.getUsername())) {
            throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.test.no.permissions"));
        }
        boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        // When isCreateDatabase is set, the base database is created below instead, so no free
        // check applies to it here.
        if (!request.isCreateDatabase()) {
            checkMigrationTargetIsFree(targetIntegration, url, request.getDatabaseName(), request);
        }
        if (multitenancyModeEnabled) {
            Set<String> tids = multitenancyInfoService.getTenants().keySet();
            List<String> tenantDatabaseNamesToCreate = new ArrayList<String>();
            for (String tid : tids) {
                Tenant tenant = multitenancyInfoService.getLocalTenant(tid);
                // A tenant database name is the base name, an underscore, and the tenant's UUID
                // with its dashes turned into underscores.
                String tenantDatabaseName = request.getDatabaseName() + "_" + tenant.getUuid().replaceAll("-", "_");
                if (targetIntegration.checkExistingDatabaseName(connection, tenantDatabaseName)) {
                    String tenantUrl = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), tenantDatabaseName);
                    checkMigrationTargetIsFree(targetIntegration, tenantUrl, tenantDatabaseName, request);
                } else {
                    tenantDatabaseNamesToCreate.add(tenantDatabaseName);
                }
            }

            // Every missing name is validated before any database is created, so one invalid name
            // stops the migration before any tenant database exists.
            for (String tenantDatabaseName : tenantDatabaseNamesToCreate) {
                targetIntegration.validatePhysicalDatabaseName(tenantDatabaseName);
            }
            for (String tenantDatabaseName : tenantDatabaseNamesToCreate) {
                targetIntegration.createNewDatabase(connection, tenantDatabaseName);
            }
        }

        if (request.isCreateDatabase()) {
            // Created after the tenant databases.
            targetIntegration.createNewDatabase(connection, request.getDatabaseName());
        }

        MigrateDatabaseRequest migrateRequest = new MigrateDatabaseRequest()
                .setType(request.getType())
                .setHost(request.getHost())
                .setPort(request.getPort())
                .setDatabaseName(request.getDatabaseName())
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setProgressListener(request.getProgressListener());

        // The current setup's integration performs the migration, receiving the target's location,
        // credentials and progress listener.
        sourceIntegration.migrateDatabase(migrateRequest);
    }

    /**
     * Dumps one tenant's database into the folder. The URL comes from that tenant's configuration,
     * while the login comes from the current master settings. Checked and runtime exceptions are
     * wrapped; errors are not caught.
     */
    @RunAsMasterTenant
    public void exportDatabase(final String folderPath, final String tid) throws ExternalDatabaseServiceException {
        try {
            DatabaseSettings settings = getCurrentDatabaseSettings();
            DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
            try (Connection dbConnection = DriverManager.getConnection(dc.getUrl(), settings.getUsername(), settings.getPassword())) {
                integration.exportDatabaseToDumpFolder(dbConnection, folderPath);
            }
        } catch(Exception e) {
            throw new ExternalDatabaseServiceException(e);
        }
    }

    /**
     * Does nothing for an embedded setup. Otherwise, for each tenant that is not the master, it
     * connects to the server's default database with that tenant's login and validates the tenant
     * database name only when that database does not exist, which is the same case in which
     * importDatabase creates it.
     */
    @RunAsMasterTenant
    public void validateImportTargets(Collection<String> tids) throws ExternalDatabaseServiceException {
        DatabaseSettings settings = getCurrentDatabaseSettings();
        if(CommonConstants.DATABASE_TYPE.INTERNAL.equals(settings.getType())) {
            return;
        }

        DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());
        // The server part of the current URL is used for every tenant, so all tenant databases are
        // looked up on the master's server.
        String defaultDatabaseUrl = integration.getDefaultDatabaseUrl(getServerUrl(databaseManagementService.getDatabaseUrl()));
        try {
            for (final String tid : tids) {
                // The master's database is the one already configured, so it needs no name check.
                if (MultitenancyInfoService.isMasterTenant(tid)) continue;
                final DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, false);
                final String tenantDbName = dc.getDatabaseName();
                try (Connection dbConnection = DriverManager.getConnection(defaultDatabaseUrl, dc.getUser(), dc.getPassword())) {
                    if (!integration.checkExistingDatabaseName(dbConnection, tenantDbName)) {
                        integration.validatePhysicalDatabaseName(tenantDbName);
                    }
                }
            }
        } catch(SQLException e) {
            // Only SQLExceptions are logged and wrapped here; other unchecked exceptions pass
            // through unchanged.
            alerter.error(e);
            throw new ExternalDatabaseServiceException(e);
        }
    }

    /**
     * Replaces one tenant's database with the contents of a dump folder in four steps under
     * IMPORT_LOCK: prepare a temporary database, import the dump into it, commit it over the live
     * database name, and clean up. Prepare, commit and cleanup use a connection to the server's
     * default database, while the import uses a connection to the temporary database. Cleanup runs
     * even when an earlier step fails.
     */
    @RunAsMasterTenant
    public void importDatabase(final String folderPath, final String tid) throws ExternalDatabaseServiceException {
        DatabaseSettings settings = getCurrentDatabaseSettings();
        DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());
        // The master's URL supplies the server part for every tenant, and also the database name
        // that the master's import commits over.
        String dbUrl = databaseManagementService.getDatabaseUrl();
        String serverUrl = getServerUrl(dbUrl);
        String defaultDatabaseUrl = integration.getDefaultDatabaseUrl(serverUrl);
        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
        // A configuration for the server's default database that keeps the tenant's path, driver,
        // dialect and login; the prepare, commit and cleanup steps use it to act on databases from
        // outside them.
        DatabaseConfiguration serverDc = databaseManagementService.getConfigurationFor(
                "0", true, defaultDatabaseUrl, dc.getDatabasePath(), dc.getDriverClass(), dc.getDialect(), dc.getUser(),
                dc.getPassword());
        String databaseName = getDatabaseName(dbUrl);
        // A fresh random name for each call keeps this import's temporary database from colliding
        // with one left by an earlier failed import.
        final String tempDatabaseName = newTempDatabaseName();

        // Everything before this point only reads configuration; from here on, the finally block
        // releases the lock on every exit.
        IMPORT_LOCK.lock();
        try {
            // For a tenant other than the master, its database is created if missing, and the
            // commit target moves from the master's database name and URL to the tenant's.
            if (!MultitenancyInfoService.isMasterTenant(tid)) {
                try (Connection dbConnection = DriverManager.getConnection(defaultDatabaseUrl, dc.getUser(), dc.getPassword())) {
                    final String tenantDbName = dc.getDatabaseName();
                    if (!integration.checkExistingDatabaseName(dbConnection, tenantDbName)) {
                        integration.createNewDatabase(dbConnection, tenantDbName);
                    }
                    databaseName = getDatabaseName(dc.getUrl());
                    dbUrl = dc.getUrl();
                }
            }

            databaseManagementService.runCustomUpdate(serverDc,
                    null,
                    "config/updater.hibernate.cfg.xml",
                    connection -> {
                        // Auto-commit makes each statement the integration issues commit on its
                        // own rather than waiting for a transaction commit.
                        connection.setAutoCommit(true);
                        integration.prepareImportDatabase(connection, tempDatabaseName);
                    });

            String tempDbUrl = replaceDatabaseInUrl(dbUrl, tempDatabaseName);
            DatabaseConfiguration tempDc = databaseManagementService.getConfigurationFor("0", true,
                    tempDbUrl, dc.getDatabasePath(), dc.getDriverClass(), dc.getDialect(), dc.getUser(), dc.getPassword());
            // The dump goes into the temporary database; the commit step is the first one given
            // the live database's name.
            databaseManagementService.runCustomUpdate(tempDc,
                    null,
                    "config/updater.hibernate.cfg.xml",
                    connection -> {
                        connection.setAutoCommit(true);
                        integration.importDatabaseFromDumpFolder(connection, folderPath);
                    });

            // Statistics are cleared and every second-level cache region is evicted before the
            // commit step, and the regions are evicted again after it, so entities cached from
            // the data being replaced are not served afterwards.
            this.sessionFactory.getStatistics().clear();
            this.sessionFactory.getCache().evictAllRegions();

            // The lambda below needs an effectively final variable, and databaseName may have been
            // reassigned for a tenant, so its final value is copied here.
            final String finalDatabaseName = databaseName;
            databaseManagementService.runCustomUpdate(serverDc,
                    null,
                    "config/updater.hibernate.cfg.xml",
                    connection -> {
                        connection.setAutoCommit(true);
                        integration.commitImportDatabase(connection, finalDatabaseName, tempDatabaseName);
                    });
            this.sessionFactory.getCache().evictAllRegions();
        } catch (Throwable e) {
            // Logs the failure and rethrows it wrapped; the finally block then runs cleanup before
            // the exception leaves the method.
            alerter.error(e);
            throw new ExternalDatabaseServiceException(e);
        } finally {
            // Cleanup receives the temporary name on every path, after success or failure. A
            // DatabaseManagementServiceException from cleanup is only logged, so it cannot replace
            // the import's result or exception.
            try {
                databaseManagementService.runCustomUpdate(serverDc,
                        null,
                        "config/updater.hibernate.cfg.xml",
                        connection -> {
                            connection.setAutoCommit(true);
                            integration.cleanupImportDatabase(connection, tempDatabaseName);
                        });
            } catch (DatabaseManagementServiceException e) {
                alerter.error(e);
            } finally {
                // Sits in an inner finally, so the lock is released even when cleanup throws
                // something other than a DatabaseManagementServiceException.
                IMPORT_LOCK.unlock();
            }
        }
    }

    /**
     * The UUID's dashes become underscores, so the name holds only letters, digits and
     * underscores; its 52 characters stay under PostgreSQL's 63-byte identifier limit.
     */
    private static String newTempDatabaseName() {
        return DATABASE_TEMP_NAME_PREFIX + UUID.randomUUID().toString().replace("-", "_");
    }

    /**
     * Narrows close so that it throws no checked exception, which lets try-with-resources use a
     * lease without a catch clause.
     */
    public interface ImportLease extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * Blocks until the import lock is free and returns a lease whose close releases one hold. The
     * lease must be closed on the thread that acquired it, because ReentrantLock refuses an unlock
     * from a thread that does not hold it. Closing a lease twice releases a second hold, or fails
     * if none is left.
     */
    public ImportLease acquireImportLock() {
        IMPORT_LOCK.lock();
        return IMPORT_LOCK::unlock;
    }

    /**
     * Tests a configuration's login against the server of the current URL, always through the
     * POSTGRESQL integration: the user must be able to create databases and must pass the
     * integration's permission check. Every failure, including an exception, which is logged,
     * yields false with the same connection-failed key; success yields true with a null key.
     */
    public Pair<Boolean, I18nKey> checkDatabaseConnectionAndPermissions(DatabaseConfiguration dc) {
        try {
            DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(CommonConstants.DATABASE_TYPE.POSTGRESQL);
            String dbUrl = databaseManagementService.getDatabaseUrl();
            String serverUrl = getServerUrl(dbUrl);
            String defaultDatabaseUrl = integration.getDefaultDatabaseUrl(serverUrl);
            try (Connection dbConnection = DriverManager.getConnection(defaultDatabaseUrl, dc.getUser(), dc.getPassword())) {
                boolean canCreateDatabase = integration.canCreateDatabase(dbConnection, dc.getUser());
                if(!canCreateDatabase) {
                    return new ImmutablePair<Boolean, I18nKey>(false, Lang.toKey("services.migration.external.database.connection.failed"));
                }
                boolean checkUserPermissions = integration.checkUserPermissions(dbConnection, dc.getUser());
                if(!checkUserPermissions) {
                    return new ImmutablePair<Boolean, I18nKey>(false, Lang.toKey("services.migration.external.database.connection.failed"));
                }
                return new ImmutablePair<Boolean, I18nKey>(true, null);
            }
        }catch(Throwable t) {
            alerter.error(t);
            return new ImmutablePair<Boolean, I18nKey>(false, Lang.toKey("services.migration.external.database.connection.failed"));
        }
    }

    /**
     * Creates the configured database on the configuration's own host and port when it is missing
     * and the user may create databases, and leaves an existing database as it is. The URL type
     * comes from the current settings.
     */
    public void createEmptyDatabase(DatabaseConfiguration dc) throws ExternalDatabaseServiceException {
        try {
            DatabaseSettings settings = getCurrentDatabaseSettings();
            DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());
            Integer port = dc.getPort();
            String hostName = dc.getServerName();
            String tenantDbName = dc.getDatabaseName();
            String serverUrl = buildDatabaseUrl(settings.getType(), hostName, port, null);
            String defaultDatabaseUrl = integration.getDefaultDatabaseUrl(serverUrl);
            try (Connection dbConnection = DriverManager.getConnection(defaultDatabaseUrl, dc.getUser(), dc.getPassword())) {
                boolean isExistingDb = integration.checkExistingDatabaseName(dbConnection, tenantDbName);
                if(!isExistingDb) {
                    try {
                        boolean canCreateDatabase = integration.canCreateDatabase(dbConnection, dc.getUser());
                        if(!canCreateDatabase) {
                            throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.create.database.no.permissions"));
                        }
                        integration.createNewDatabase(dbConnection, tenantDbName);
                    } catch (SQLException e) {
                        alerter.error(e);
                        throw new ExternalDatabaseServiceException(e);
                    }
                }
            }
        } catch(ExternalDatabaseServiceException e) {
          // Rethrown as is, so the service's own exceptions, including the no-permissions one, are
          // not wrapped a second time by the handler below.
          throw e;
        } catch(Throwable t) {
            throw new ExternalDatabaseServiceException(t);
        }
    }

    /**
     * Returns false, without connecting, for a configuration that is not PostgreSQL. Otherwise it
     * connects to the named database on the configuration's host and port and returns the marker
     * check's result, the one testConnection treats as an empty database. The current settings are
     * read first, so a failure there throws even in the non-PostgreSQL case.
     */
    public boolean checkEmptyDatabase(DatabaseConfiguration dc) throws ExternalDatabaseServiceException {
        try {
            DatabaseSettings settings = getCurrentDatabaseSettings();
            String hostName = dc.getServerName();
            Integer port = dc.getPort();
            String tenantDbName = dc.getDatabaseName();
            String username = dc.getUser();
            String password = dc.getPassword();

            if(!dc.isPostgresqlDatabase()) {
                return false;
            }

            String tenantUrl = buildDatabaseUrl(settings.getType(), hostName, port, tenantDbName);
            try (Connection dbConnection = DriverManager.getConnection(tenantUrl, username, password)) {
                return databaseManagementService.checkDatabaseEmpty(dbConnection, "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'");
            }
        } catch(Throwable t) {
            throw new ExternalDatabaseServiceException(t);
        }
    }

    private String getServerUrl(String dbUrl) {
        Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(dbUrl);
        if(m.find()) {
            String type = m.group(1);
            String host = m.group(2);
            String port = m.group(3);

            return MessageFormat.format("jdbc:{0}://{1}:{2}/", type, host, port);
        }
        return null;
    }

    private String getDatabaseName(String dbUrl) {
        Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(dbUrl);
        if(m.find()) {
            return m.group(4);
        }
        return null;
    }

    /**
     * Rewrites the "/name?" segment with the new name; a URL the pattern does not match gives
     * null.
     */
    private String replaceDatabaseInUrl(String dbUrl, String newDatabaseName) {
        Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(dbUrl);
        if(m.find()) {
            String databaseName = m.group(4);
            return dbUrl.replace("/" + databaseName + "?", "/" + newDatabaseName + "?");
        }
        return null;
    }

    private String buildDatabaseUrl(CommonConstants.DATABASE_TYPE type, String host, Integer port, @N String databaseName) {
        String jdbcTemplateUrl = (StringUtils.isEmpty(databaseName)) ? "jdbc:postgresql://{0}:{1}/" :
                "jdbc:postgresql://{0}:{1}/{2}?useUnicode=true&amp;characterEncoding=UTF-8";
        switch(type) {
            case POSTGRESQL:
                return MessageFormat.format(jdbcTemplateUrl, host, String.valueOf(port), databaseName);
            default:
                throw new RuntimeException("Not supported!");
        }
    }

    /**
     * Compares only the location, not the credentials. Objects.equals lets the null fields of an
     * embedded setup compare without failing, and names are compared in canonical form.
     */
    private boolean isSameConfiguredDatabase(DatabaseSettings settings, CommonConstants.DATABASE_TYPE type, @N String databaseName,
                                             @N String host, @N Integer port) {
        return Objects.equals(settings.getType(), type) &&
               Objects.equals(canonicalizeDatabaseName(settings.getDatabaseName()),
                              canonicalizeDatabaseName(databaseName)) &&
               Objects.equals(settings.getHost(), host) &&
               Objects.equals(settings.getPort(), port);
    }

    /**
     * Decodes and then re-encodes, so differently escaped spellings of one name compare equal:
     * "my%20db", "my db" and "my+db" all become "my+db". A name with a malformed escape, such as
     * "50%", cannot be decoded and is encoded as written, giving "50%25".
     */
    public static String canonicalizeDatabaseName(@N String databaseName) {
        if (databaseName == null) {
            return null;
        }
        String decoded;
        try {
            decoded = URLDecoder.decode(databaseName, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            decoded = databaseName;
        }
        return URLEncoder.encode(decoded, StandardCharsets.UTF_8);
    }

}
