package com.company.product.updater;

import com.company.product.services.util.logging.SimpleLogger;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;

import java.sql.Statement;

/**
 * Cleans a database up before the product is updated, so the update runs on a compact store: an
 * embedded H2 database is compacted, a PostgreSQL one vacuumed and analysed. A failure does not
 * stop the update; it is logged and remembered, and the product raises an alarm for it later.
 */
class DatabaseCleanupManager {

    private static volatile boolean cleanupDatabaseFailed;

    private final DatabaseManagementService databaseManagementService;
    private final SimpleLogger logger;

    DatabaseCleanupManager(DatabaseManagementService databaseManagementService, SimpleLogger logger) {
        this.databaseManagementService = databaseManagementService;
        this.logger = logger;
    }

    void run(String tid) {
        try {
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, true);
            logger.log("Cleaning up the database " + dc.getUrl() + " before the update.");
            databaseManagementService.runCustomUpdate(dc, getClass().getSimpleName(), "config/updater.hibernate.cfg.xml", connection -> {
                connection.setAutoCommit(true);
                try (Statement statement = connection.createStatement()) {
                    if (dc.isPostgresqlDatabase()) {
                        statement.execute("VACUUM ANALYZE");
                    } else if (dc.isEmbedded()) {
                        statement.execute("SHUTDOWN COMPACT");
                    }
                }
            });
            cleanupDatabaseFailed = false;
            logger.log("Database cleanup done.");
        } catch (Exception e) {
            cleanupDatabaseFailed = true;
            logger.log("Database cleanup failed: " + e);
        }
    }

    static boolean isCleanupDatabaseFailed() {
        return cleanupDatabaseFailed;
    }
}
