/*
 * Plugs the product's services into the update workflow of AbstractProductUpdater: version and
 * multitenancy state come from VersionService and MultitenancyInfoService, and database work goes
 * through the inherited databaseManagementService. The overrides mostly open the master tenant's
 * configuration with config/updater.hibernate.cfg.xml and run fixed SQL against the SETTINGS
 * table. The compatibility check turns the database's detailed answer into a yes or no through
 * StartupDatabaseCheck, reporting refusals through faill7. Saving the configuration writes the
 * version settings and, on PostgreSQL, refreshes the alive timestamp. Before the base workflow
 * starts, checkAndUpdate creates the temp directory.
 */
package com.company.product.updater;

import com.company.product.PlatformConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;

import java.io.File;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class ProductUpdater extends AbstractProductUpdater {

    /**
     * Field initializers run after the super constructor returns, so the inherited
     * databaseManagementService is already assigned when it is passed here.
     */
    private final DatabaseCleanupManager databaseCleanupManager = new DatabaseCleanupManager(databaseManagementService, this::log);

    public ProductUpdater() {
        this(new DatabaseManagementService(new UserdataSettingsServiceImpl()));
    }

    /**
     * Package-private so a different DatabaseManagementService can be injected.
     */
    ProductUpdater(DatabaseManagementService databaseManagementService) {
        super(databaseManagementService);
    }

    @Override
    public void checkAndUpdate() {
        // mkdir creates only the last directory, relative to the working directory, and its result
        // is ignored.
        new File("userdata/temp").mkdir();
        super.checkAndUpdate();
    }

    @Override
    protected boolean isMasterTenant(String tid) {
        return MultitenancyInfoService.isMasterTenant(tid);
    }

    @Override
    protected UpdaterInitialInfo getInitialInfo() {
        // Tenant "0" is the same master tenant that createForMasterTenant uses; the probe query
        // matches the EVENTS table in either case.
        return new UpdaterInitialInfo(VersionService.getProductVersion(), MultitenancyInfoService.isMultitenancyModeEnabled(),
                "0", "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
                "config/updater.hibernate.cfg.xml", "database-migration/db-initial-3.0.0.xml",
                "database-migration/db-changelog-master.xml");
    }

    @Override
    protected void setProductUpdated(boolean updated, String previousVersion) {
        VersionService.setProductUpdated(updated, previousVersion);
    }

    @Override
    protected boolean isDatabaseConnectionValid() throws DatabaseManagementServiceException {
        return databaseManagementService.checkDatabaseConnection(
                createForMasterTenant(), "config/updater.hibernate.cfg.xml", 60
        );
    }

    @Override
    protected boolean checkDatabaseBeingUsed() throws DatabaseManagementServiceException {
        final boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        final DatabaseConfiguration dc = createForMasterTenant();
        // only checked in single tenancy with a non-embedded database
        if (!multitenancyModeEnabled && !dc.isEmbedded()) {
            return databaseManagementService.checkDatabaseBeingUsed(
                    dc, "config/updater.hibernate.cfg.xml",
                    "select cast(extract(epoch from now()) as int), VALUE from SETTINGS where NAME = 'system.product.alive'",
                    "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
                    PlatformConstants.DB_ALIVE_IN_SECONDS
            );
        }
        return true;
    }

    @Override
    protected boolean checkCompatibleDatabase() throws DatabaseManagementServiceException {
        // compatibility is only enforced in production mode
        if (!VersionService.isProductionMode()) {
            return true;
        }

        final boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        final ProductVersion version = VersionService.getProductVersion();
        final DatabaseConfiguration dc = createForMasterTenant();

        final String encryptionKey = databaseManagementService.getDatabaseEncryptionKey();

        final CheckCompatibleDatabaseResponse response = databaseManagementService.checkCompatibleDatabaseDetailed(
                dc, "config/updater.hibernate.cfg.xml", version.getVersion(), multitenancyModeEnabled,
                "select VALUE from SETTINGS where NAME = 'system.product.version'",
                "select VALUE from SETTINGS where NAME = 'system.mt'",
                "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
                encryptionKey,
                "select VALUE from SETTINGS where NAME = 'system.encryption.test'");

        final File databaseFile = dc.isEmbedded() ? dc.getH2DatabaseFile() : null;
        // An encryption key counts as present only when it is non-null and non-empty; backups are
        // looked up only for an embedded database file.
        switch (StartupDatabaseCheck.decide(response, dc.isEmbedded(), multitenancyModeEnabled,
                encryptionKey != null && !encryptionKey.isEmpty(), StartupDatabaseCheck.hasDatabaseBackups(databaseFile))) {
            case PROCEED:
                return true;
            case PROCEED_UNVERIFIABLE:
                // An unverifiable database is accepted, with the check logged as skipped.
                logl7("updater.update.db.check.skipped.older", new Object[0]);
                return true;
            case REFUSE_EMPTY_KEY_PRESENT:
                faill7("updater.update.db.empty.key.present",
                        new Object[]{databaseFile.getAbsolutePath(), "config.properties"});
                return false;
            case REFUSE_EMPTY_BACKUPS_PRESENT:
                faill7("updater.update.db.empty.backups.present",
                        new Object[]{databaseFile.getAbsolutePath(), "config.properties"});
                return false;
            // Any other outcome refuses startup without a message from this method.
            default:
                return false;
        }
    }

    @Override
    protected void saveProductConfiguration() throws DatabaseManagementServiceException {
        final boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        final ProductVersion version = VersionService.getProductVersion();
        final DatabaseConfiguration dc = createForMasterTenant();
        final String dialect = dc.getDialect();

        // master data should be updated only in single tenancy
        if (multitenancyModeEnabled) {
            return;
        }

        Map<String, String> properties = new HashMap<>();

        properties.put("system.product.version", version.getVersion());
        // Always "false" here, since the multitenant case has already returned.
        properties.put("system.mt", String.valueOf(multitenancyModeEnabled));

        databaseManagementService.saveProductConfiguration(
                dc, "config/updater.hibernate.cfg.xml",
                "update SETTINGS set VALUE = {1} where NAME = {0}", properties);

        // Dialects are matched exactly; a null dialect makes the switch throw
        // NullPointerException.
        switch (dialect) {
            case "org.hibernate.dialect.PostgreSQL82Dialect":
                databaseManagementService.runCustomUpdate(dc, null, "config/updater.hibernate.cfg.xml", connection -> {
                    // Autocommit is switched on so the single update is committed without an
                    // explicit commit.
                    connection.setAutoCommit(true);
                    try (Statement stmt = connection.createStatement()) {
                        stmt.executeUpdate("update Settings set VALUE = cast(extract(epoch from now()) as int) where NAME = 'system.product.alive'");
                    }
                });
                break;
            case "org.hibernate.dialect.H2Dialect":
                // Do nothing
                break;
            default:
                // Any dialect other than PostgreSQL82Dialect and H2Dialect aborts the save,
                // including the older PostgreSQLDialect if correctDatabaseDialect did not patch
                // it.
                throw new DatabaseManagementServiceException("Unsupported hibernate dialect!");
        }
    }

    @Override
    protected void cleanupDatabase(String tid) throws DatabaseManagementServiceException {
        databaseCleanupManager.run(tid);
    }

    private DatabaseConfiguration createForMasterTenant() throws DatabaseManagementServiceException {
        return databaseManagementService.getConfigurationFor("0", true);
    }

    /**
     * Patches an old PostgreSQL dialect in the database dialect setting.
     */
    @Override
    protected void updateDatabaseConfigurationIfNeeded() {
        correctDatabaseDialect();
    }

    private void correctDatabaseDialect() {
        // Settings are set up before the dialect is read through databaseManagementService.
        UserdataSettingsServiceImpl.setup();

        String dbDialect = databaseManagementService.getDatabaseDialect();
        String oldText = "org.hibernate.dialect.PostgreSQLDialect";
        String newText = "org.hibernate.dialect.PostgreSQL82Dialect";

        // PostgreSQL82Dialect does not contain PostgreSQLDialect as a substring, so a value
        // already naming the new dialect is skipped by the first test, and only the old name is
        // patched.
        if (dbDialect != null && !dbDialect.isEmpty() && !dbDialect.toLowerCase().contains(newText.toLowerCase())
                && dbDialect.toLowerCase().contains(oldText.toLowerCase())) {
            try {
                dbDialect = dbDialect.replace(oldText, newText);
                databaseManagementService.overwriteDatabaseDialect(dbDialect);
                logl7("database.dialect setting was patched with \"" + newText + "\". This is used for all tenants.",
                        new Object[0]);
            } catch (Exception e) {
                // A failed patch is reported, and the method returns normally with the old
                // dialect in place.
                e.printStackTrace();
                faill7("database.dialect setting could not be patched with \"" + newText + "\": " + e,
                        new Object[0]);
            }
        }
    }

    /**
     * Static delegate so callers can read the cleanup result without an updater instance.
     */
    public static boolean isCleanupDatabaseFailed() {
        return DatabaseCleanupManager.isCleanupDatabaseFailed();
    }
}
