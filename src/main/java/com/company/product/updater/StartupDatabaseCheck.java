package com.company.product.updater;

import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;

import java.io.File;

/**
 * Judges whether the product may start against the configured database.
 */
final class StartupDatabaseCheck {

    private static final String ZIP_EXTENSION = ".zip";
    private static final String TOKEN_SEPARATOR = "_";

    enum Verdict {
        PROCEED,
        PROCEED_UNVERIFIABLE,
        REFUSE_EMPTY_KEY_PRESENT,
        REFUSE_EMPTY_BACKUPS_PRESENT,
        REFUSE_INCOMPATIBLE
    }

    private StartupDatabaseCheck() {
    }

    /**
     * Decides whether starting the product on the database can be allowed.
     *
     * @param response                result of the database compatibility check
     * @param embedded                whether the configuration targets an embedded (H2) store
     * @param multitenancyModeEnabled whether the deployment runs in multitenancy mode
     * @param encryptionKeyPresent    whether the configuration carries an encryption key
     * @param databaseBackupsPresent  whether backups of the embedded database file exist
     */
    static Verdict decide(CheckCompatibleDatabaseResponse response, boolean embedded, boolean multitenancyModeEnabled,
            boolean encryptionKeyPresent, boolean databaseBackupsPresent) {
        if (response.isEmptyDatabase()) {
            // an empty embedded database is refused while an encryption key or backups are present
            if (!embedded) {
                // An empty external database always proceeds.
                return Verdict.PROCEED;
            }
            // The key is checked before backups, so with both present the verdict is
            // REFUSE_EMPTY_KEY_PRESENT.
            if (encryptionKeyPresent) {
                return Verdict.REFUSE_EMPTY_KEY_PRESENT;
            }
            return databaseBackupsPresent ? Verdict.REFUSE_EMPTY_BACKUPS_PRESENT : Verdict.PROCEED;
        }
        if (!response.isProductConfigurationChangeSetApplied()) {
            // Without the configuration change set, only a single-tenant external database is
            // refused. Embedded or multitenant stores proceed unverified.
            return !embedded && !multitenancyModeEnabled ? Verdict.REFUSE_INCOMPATIBLE : Verdict.PROCEED_UNVERIFIABLE;
        }
        return response.isCompatible() ? Verdict.PROCEED : Verdict.REFUSE_INCOMPATIBLE;
    }

    /**
     * Whether automatic or scheduled backups of the given database file exist in its directory.
     */
    static boolean hasDatabaseBackups(File databaseFile) {
        if (databaseFile == null) {
            return false;
        }
        File databaseDir = databaseFile.getParentFile();
        // A bare file name has no parent, so no backups are looked for.
        if (databaseDir == null) {
            return false;
        }
        // listFiles returns null on an I/O error or an unreadable directory, and that counts as no
        // backups.
        File[] backups = databaseDir.listFiles(candidate -> candidate.isFile() && isBackupOf(databaseFile.getName(), candidate.getName()));
        return backups != null && backups.length > 0;
    }

    private static boolean isBackupOf(String databaseName, String candidate) {
        // Backups are named "<database>(autobackup_...)" or "<database>(scheduledbackup_...)", optionally zipped.
        final String name = candidate.endsWith(ZIP_EXTENSION) ? candidate.substring(0, candidate.length() - ZIP_EXTENSION.length()) : candidate;
        // For "db.mv.db", both "db.mv.db(autobackup_1).zip" and "db.mv.db(scheduledbackup_x)"
        // match, while "db.mv.db(copy)" does not. The ".zip" check is case-sensitive.
        final String prefix = databaseName + "(";
        if (!name.startsWith(prefix) || !name.endsWith(")")) {
            return false;
        }
        final String body = name.substring(prefix.length(), name.length() - 1);
        return body.startsWith("autobackup_") || body.startsWith("scheduledbackup_");
    }
}
