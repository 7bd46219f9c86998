package com.company.product.updater.updates;

import com.company.product.services.i18n.Lang;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.certificate.SslCertificateInstallJournal;
import com.company.product.utils.certificate.SslCertificateInstallJournal.Entry;
import com.company.product.utils.certificate.SslCertificateInstallJournal.Phase;
import com.company.product.utils.certificate.SslCertificateInstallJournal.Recovered;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Recovery of an SSL certificate installation that the previous run has left unfinished.
 *
 * It reads the install journal and the snapshot files it names. A journal that needs no rollback - for instance one still in
 * {@link Phase#PREPARING} - only has its snapshots cleared. Otherwise the installation is rolled back: added files are removed, replaced
 * files are copied back from their snapshots, the rollback is recorded and only then are the snapshots discarded.
 *
 * A journal is kept whenever a snapshot cannot be removed or a file could not be put back.
 */
public final class RecoverSslCertificateInstall {

    private RecoverSslCertificateInstall() {
    }

    /**
     * Entry point for startup recovery. Any Throwable is logged and swallowed, so this never stops
     * startup; the journal is discarded only when nothing is left to retry.
     */
    public static void run() {
        final Logger logger = LogManager.getLogger("Main");
        try {
            Recovered recovered = SslCertificateInstallJournal.read();
            // Without a recovered journal nothing can be rolled back, so only discardAt runs.
            if (recovered == null) {
                SslCertificateInstallJournal.discardAt();
                return;
            }
            if (!recovered.needsRollback()) {
                // No file has to be put back; only the snapshots are cleared.
                if (recovered.getPhase() == Phase.PREPARING) {
                    logger.warn(Lang.get("sslcertificate.recover.interrupted.before.any.write"));
                }
                boolean removed = discardSnapshots(logger, recovered);
                // A journal whose queue row is still pending in the database must survive.
                boolean rowOutstanding = recovered.getPhase() == Phase.FILES_COMMITTED_DB_PENDING && recovered.getQueueRowId() >= 0;
                // With a row outstanding the journal is kept even when every snapshot was removed.
                if (removed || rowOutstanding) {
                    if (rowOutstanding) {
                        logger.warn(Lang.get("sslcertificate.recover.queue.row.pending", recovered.getQueueRowId()));
                    } else {
                        SslCertificateInstallJournal.discardAt();
                    }
                } else {
                    // A snapshot could not be removed, so the journal that points at it is kept.
                    logger.warn(Lang.get("sslcertificate.recover.snapshots.kept.for.retry"));
                }
                return;
            }

            logger.warn(Lang.get("sslcertificate.recover.restoring.previous"));
            // True only when every entry was undone, the rollback was recorded and every restored
            // snapshot was deleted.
            if (restore(logger, recovered)) {
                SslCertificateInstallJournal.discardAt();
                return;
            }
            // The journal is kept only while a retry could still change something on disk.
            if (hasOutstandingWork(recovered.getEntries())) {
                // Something is still to be done, so the journal has to survive for the next start.
                logger.error(Lang.get("sslcertificate.recover.restore.incomplete"));
            } else {
                // Everything was undone and all that is left is the cleanup.
                logger.error(Lang.get("sslcertificate.recover.snapshots.gone"));
                if (discardSnapshots(logger, recovered)) {
                    SslCertificateInstallJournal.discardAt();
                }
            }
        } catch (Throwable t) {
            // Best effort: startup carries on
            logger.warn(Lang.get("sslcertificate.recover.failed"), t);
        }
    }

    /**
     * Whether an added file is still present or a complete snapshot of a replaced file is still on disk.
     */
    private static boolean hasOutstandingWork(List<Entry> entries) {
        // An incomplete snapshot never counts as outstanding, because it can never be copied back.
        for (Entry entry : entries) {
            if (entry.wasAbsent()) {
                if (new File(entry.getTarget()).exists()) return true;
            } else if (entry.isComplete() && new File(entry.getBackup()).isFile()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the recovered snapshots.
     *
     * @return {@code false} when at least one of them is still on disk
     */
    private static boolean discardSnapshots(Logger logger, Recovered recovered) {
        List<String> remaining = SslCertificateInstallJournal.removeSnapshots(recovered);
        for (String backup : remaining) {
            logger.warn(Lang.get("sslcertificate.recover.snapshot.remove.failed", backup));
        }
        return remaining.isEmpty();
    }

    private static boolean restore(Logger logger, Recovered recovered) {
        List<Entry> entries = recovered.getEntries();
        boolean complete = true;
        // Only snapshots that were actually copied back go in here, and only these are deleted
        // after the rollback is recorded.
        List<File> restored = new ArrayList<>();
        // Newest mutation first: when the same file was touched twice, the snapshot taken last is the one holding what it was before the last write
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            File target = new File(entry.getTarget());
            try {
                if (entry.wasAbsent()) {
                    // A target that is already missing counts as removed; its directory is still
                    // forced so the deletion is durable.
                    if (target.exists() && !target.delete()) {
                        logger.warn(Lang.get("sslcertificate.recover.added.file.remove.failed", target.getAbsolutePath()));
                        complete = false;
                    } else {
                        SslCertificateInstallJournal.forceDirectoryOf(target);
                    }
                    continue;
                }

                File backup = new File(entry.getBackup());
                // The loop goes on with the other entries so that as much as possible is put back
                // in one pass.
                if (!entry.isComplete() || !backup.isFile()) {
                    // The snapshot is incomplete or gone, so there is nothing to copy back.
                    logger.warn(Lang.get("sslcertificate.recover.snapshot.unusable", target.getAbsolutePath()));
                    complete = false;
                    continue;
                }
                byte[] original = FileUtils.readFileToByteArray(backup);

                // Reinstates the previous content.
                CertificateUtils.writeFileAtomically(target, original);
                if (!SslCertificateInstallJournal.forceFile(target)) {
                    // A restore that is not flushed to disk does not count as done.
                    logger.warn(Lang.get("sslcertificate.recover.restored.not.durable", target.getAbsolutePath()));
                    complete = false;
                }
                SslCertificateInstallJournal.forceDirectoryOf(target);
                // Added even when the flush failed; complete is then false, so the snapshot is not
                // deleted.
                restored.add(backup);
                logger.info(Lang.get("sslcertificate.recover.file.restored", target.getAbsolutePath()));
            } catch (Throwable t) {
                logger.warn(Lang.get("sslcertificate.recover.file.restore.failed", target.getAbsolutePath()), t);
                complete = false;
            }
        }
        // On any failure no rollback is recorded and no snapshot is touched, so the next start
        // retries from the same journal.
        if (!complete) return false;

        // The terminal state is written before anything is removed.
        try {
            SslCertificateInstallJournal.markRolledBackAt(recovered);
        } catch (Exception e) {
            logger.warn(Lang.get("sslcertificate.recover.rollback.record.failed"), e);
            // Without a recorded rollback every snapshot stays on disk.
            return false;
        }
        boolean removed = true;
        for (File backup : restored) {
            // A snapshot that is already gone counts as removed.
            if (backup.isFile() && !FileUtils.deleteQuietly(backup)) {
                logger.warn(Lang.get("sslcertificate.recover.snapshot.remove.failed.after.restore", backup.getAbsolutePath()));
                removed = false;
            }
        }
        return removed;
    }
}
