package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;

import java.io.File;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Backs the embedded database up once a day, next to its file as
 * "&lt;database file&gt;(autobackup_&lt;time&gt;).zip", keeping the three newest backups. An
 * external database is backed up by its own server, so nothing is done for it.
 */
@Component
public class BackupDatabaseOperation {

    static final int KEPT_BACKUPS = 3;
    static final long BACKUP_INTERVAL_MS = 24L * 60 * 60 * 1000;
    static final String BACKUP_MARKER = "(autobackup_";

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    public void run() throws MaintenanceServiceException {
        try {
            DatabaseManagementService databaseManagementService = new DatabaseManagementService(new UserdataSettingsServiceImpl());
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
            if (!dc.isEmbedded()) {
                return;
            }
            File databaseFile = dc.getH2DatabaseFile();
            File folder = databaseFile.getAbsoluteFile().getParentFile();
            File[] backups = listBackups(folder, databaseFile.getName());
            if (backups.length > 0 && System.currentTimeMillis() - backups[backups.length - 1].lastModified() < BACKUP_INTERVAL_MS) {
                return;
            }

            File backup = new File(folder, databaseFile.getName() + BACKUP_MARKER + DateTime.now().toString(DateTimeFormat.forPattern("yyyyMMddHHmmss")) + ").zip");
            alerter.l7info("services.maintenance.database.backup.start", backup.getAbsolutePath());
            databaseManagementService.runCustomUpdate(dc, getClass().getSimpleName(), "config/updater.hibernate.cfg.xml", connection -> {
                connection.setAutoCommit(true);
                try (Statement statement = connection.createStatement()) {
                    statement.execute("BACKUP TO '" + backup.getAbsolutePath().replace("'", "''") + "'");
                }
            });

            backups = listBackups(folder, databaseFile.getName());
            for (int i = 0; i < backups.length - KEPT_BACKUPS; i++) {
                if (!backups[i].delete()) {
                    alerter.l7warn("services.maintenance.database.backup.delete.failed", backups[i].getAbsolutePath());
                }
            }
            alerter.l7info("services.maintenance.database.backup.done", backup.getAbsolutePath());
        } catch (Throwable t) {
            throw new MaintenanceServiceException(t);
        }
    }

    /**
     * The automatic backups of the database file, oldest first.
     */
    private static File[] listBackups(File folder, String databaseName) {
        File[] backups = folder.listFiles(file -> file.isFile() && file.getName().startsWith(databaseName + BACKUP_MARKER));
        if (backups == null) {
            return new File[0];
        }
        Arrays.sort(backups, Comparator.comparingLong(File::lastModified));
        return backups;
    }
}
