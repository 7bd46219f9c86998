package com.company.product.services.sslcertificate.core.operation;

import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.certificate.SslCertificateInstallJournal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Journal of what is being changed while an install is in progress, and how to put it back.
 *
 * <p>Keeps a verified backup of every file an install is about to change so that a failed install can be undone,
 * and records the point after which the files are no longer rolled back.
 */
class SslCertificateTransaction {

    // STATIC ----------------------------------------------------------------------------------------------------------

    private static final Logger LOG = LogManager.getLogger("Main");

    /**
     * Backups sit beside the original; for example, "conf/server.key" is backed up as
     * "conf/server.key.<id>.bk".
     */
    private static final String BACKUP_FILE_SUFFIX = ".bk";

    // INSTANCE --------------------------------------------------------------------------------------------------------

    private final List<Entry> entries = new ArrayList<>();

    // Distinguishes this transaction's backup files from those of other transactions
    private final String id = UUID.randomUUID().toString();

    // Durable record of the snapshots and phases of this transaction
    private final SslCertificateInstallJournal journal = new SslCertificateInstallJournal();

    // Cleared when a rollback could not restore every file durably; backups and the journal are then kept
    private boolean recoverable = true;

    // Queue row recorded when the files were committed, -1 if none
    private long queueRowId = -1L;

    // Set once the installation has committed
    private boolean committed;

    /**
     * Once this is true, rollback returns false and leaves every file as it is.
     */
    private boolean filesCommitted;

    // LIFECYCLE -------------------------------------------------------------------------------------------------------

    void snapshot(@N String path) throws IOException {

        // A null path is skipped and gets no journal entry.
        if(path == null) return;
        File file = new File(path);

        // Nothing to restore on the way out, but still recorded in the journal
        if(!file.exists()) {

            // With no backup, rollback undoes the install by deleting whatever file the install
            // created at this path.
            entries.add(new Entry(file, null));
            journal.recordSnapshot(file.getAbsolutePath(), null);
            return;
        }

        File backup = new File(path + "." + id + BACKUP_FILE_SUFFIX);
        Entry entry = new Entry(file, backup);
        entries.add(entry);

        // The intent is recorded before the backup itself is written
        journal.recordSnapshot(file.getAbsolutePath(), backup.getAbsolutePath());
        // If the copy throws, complete stays false and rollback refuses to restore from this
        // partial backup.
        FileUtils.copyFile(file, backup);

        // A backup that could not be confirmed on disk aborts the installation before anything is changed
        entry.complete = true;
        if(!SslCertificateInstallJournal.forceFile(backup)) {

            throw new IOException("Cannot confirm the copy of "+ file.getAbsolutePath() +" reached the disk, so the installation is being refused rather than started without something to undo it from.");
        }

        // Best effort and outside the durability decision
        SslCertificateInstallJournal.forceDirectoryOf(backup);
        // A snapshot is journaled as complete only after its backup has been forced to disk.
        journal.recordSnapshotComplete(file.getAbsolutePath());
    }

    /**
     * Records that the live files are about to be overwritten
     */
    void beginCommit() throws IOException {

        journal.recordPhase(SslCertificateInstallJournal.Phase.COMMITTING, -1L);
    }

    /**
     * Records that the new files are in place; after this, rollback leaves them alone
     */
    void filesCommitted(long queueRowId) throws IOException {

        // The journal write comes before the flag. If the write throws, the flag stays false and
        // rollback still restores the files.
        journal.recordPhase(SslCertificateInstallJournal.Phase.FILES_COMMITTED_DB_PENDING, queueRowId);
        this.queueRowId = queueRowId;
        filesCommitted = true;
    }

    /**
     * Records that the installation has committed
     */
    void committed() throws IOException {

        journal.recordPhase(SslCertificateInstallJournal.Phase.COMMITTED, -1L);
        committed = true;
    }

    /**
     * Puts the files back as found. Returns whether it did anything, which is false once the files have been
     * committed
     */
    boolean rollback() throws IOException {

        // Nothing is restored once the files are committed.
        if(filesCommitted) return false;

        IOException failure = null;

        // Undo in reverse order of the snapshots
        boolean durable = true;
        for(int i = entries.size() - 1; i >= 0; i--) {

            Entry entry = entries.get(i);
            try {

                if(entry.backup == null) {

                    if(entry.file.exists() && !entry.file.delete()) {

                        throw new IOException("Cannot remove "+ entry.file.getAbsolutePath() +", which did not exist before the installation");
                    }

                    // Best effort
                    SslCertificateInstallJournal.forceDirectoryOf(entry.file);
                }
                else if(!entry.complete) {

                    // The loop carries on to the other entries; this failure only marks the
                    // rollback as unrecoverable.
                    throw new IOException("The snapshot of "+ entry.file.getAbsolutePath() +" never finished, so the previous content cannot be restored");
                }
                else {

                    // The whole backup is read into memory and written over the live file in one
                    // atomic write.
                    CertificateUtils.writeFileAtomically(entry.file, FileUtils.readFileToByteArray(entry.backup));

                    // A restore that cannot be forced to disk keeps the backups and the journal
                    if(!SslCertificateInstallJournal.forceFile(entry.file)) {

                        LOG.warn(Lang.get("sslcertificate.transaction.restored.not.durable", entry.file.getAbsolutePath()));
                        durable = false;
                        recoverable = false;
                    }

                    // Best effort
                    SslCertificateInstallJournal.forceDirectoryOf(entry.file);
                }
            }

            catch(IOException e) {

                recoverable = false;
                // Only the first failure is rethrown, but every failure keeps the backups.
                if(failure == null) failure = e;
            }
        }

        // This throws only after every entry has been tried, and then ROLLED_BACK is never
        // recorded.
        if(failure != null) throw failure;

        // Recording the rollback is best effort
        if(durable) {

            try {

                journal.recordPhase(SslCertificateInstallJournal.Phase.ROLLED_BACK, -1L);
            }
            catch(IOException e) {
                LOG.warn(Lang.get("sslcertificate.transaction.rollback.record.failed"), e);
            }
        }
        // This returns true even when ROLLED_BACK was skipped or could not be recorded.
        return true;
    }

    /**
     * Removes this transaction's backups unless a rollback was not recoverable, and discards the journal when nothing
     * is left that it still needs to account for
     *
     * @return paths of backups that remain
     */
    List<String> cleanup() {

        List<String> kept = new ArrayList<>();
        for(Entry entry : entries) {

            if(entry.backup == null) continue;

            // When a rollback was not recoverable, every backup is left on disk.
            if(recoverable) {

                FileUtils.deleteQuietly(entry.backup);

                // Sync the directory once the backup is gone
                if(!entry.backup.exists()) {

                    SslCertificateInstallJournal.forceDirectoryOf(entry.backup);
                }
            }
            // A backup that deleteQuietly could not remove is reported as kept.
            if(entry.backup.exists()) kept.add(entry.backup.getAbsolutePath());
        }

        // The journal is kept while backups remain, a rollback was incomplete, or a queue row is still owed
        boolean rowOwed = queueRowId >= 0L && !committed;
        // For example, a queue row of 5 with committed still false means a row is owed, so the
        // journal is kept. A row of -1 never counts as owed.
        if(kept.isEmpty() && recoverable && !rowOwed) {

            journal.discard();
        }

        // Entries are cleared, so a later cleanup returns an empty list.
        entries.clear();
        return kept;
    }

    // INNER -----------------------------------------------------------------------------------------------------------

    private static class Entry {

        private final File file;
        private final File backup;

        private boolean complete;

        /**
         * A null backup means the file did not exist at snapshot time.
         */
        private Entry(File file, @N File backup) {

            this.file = file;
            this.backup = backup;

            // A file that never existed can be removed to undo the installation without having been backed up first
            complete = backup == null;
        }
    }
}
