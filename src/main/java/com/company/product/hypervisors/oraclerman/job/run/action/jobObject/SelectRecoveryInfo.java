/*
 * Chooses the recovery target for an Oracle RMAN database recovery job and records it for later
 * actions in the same job run. The savepoint comes from the source object, or is the database's
 * last savepoint when none is named; a null savepoint id means complete recovery. getRecoveryInfo
 * lists the database incarnations and uses getResetIncarnationInfo to find the newest incarnation
 * key and any older one to reset to. When a reset is needed, it searches the control file backups
 * for the piece to restore. The resulting SelectRecoveryInfoResponse and the savepoint are both
 * added to the context's action state, where OracleRmanValidateBackup reads the response.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.call.SelectRecoveryInfoResponse;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event.EventError148;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanBackupInfo;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanDatabaseIncarnation;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SelectRecoveryInfo.BEAN_NAME)
@Scope("prototype")
public class SelectRecoveryInfo extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "OracleRmanSelectRecoveryInfo";
    
    @Autowired
    private OracleRmanDatabaseService oracleRmanDatabaseService;

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_ORACLE_DATABASE);

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 1;
    }

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            ProgressListener progress = request.getJobObjectRunListener().getProgressListener();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = request.getContext().getSourceObject();
            // No savepoint id means complete recovery rather than recovery to a point in time.
            boolean isCompleteDatabaseRecovery = (sourceObject.getSavepointVid() == null);

            OracleRmanDatabase sourceDatabase = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // A null result falls back to the database's last savepoint, read inside a closure
            // after reattaching the database.
            OracleRmanDatabaseSavepoint sp = InventoryUtils.get(gr, sourceObject.getSavepointVid());
            if (sp == null) {
                sp = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        OracleRmanDatabase db = gr.reattach(sourceDatabase);
                        return (T) db.getLastSavepoint();
                    }
                });
            }

            // With no savepoint found either way, there is nothing to recover to, so the job fails
            // without retry.
            if (sp == null) {
                alerter.alarmError(EventConstants.SOURCE.JOB, new EventError148(job, sourceDatabase, eventRenderingService.describe(activity, job.getHvType()), Lang.get("oracle.rman.services.jobrunner.job.action.savepoint.not.exist")));
                return RunJobObjectActionResponse.failed().setCanRetry(false);
            }

            progress.report(5000);
            // The savepoint's SCN, SCN time and name drive the incarnation choice and the backup
            // search.
            SelectRecoveryInfoResponse response = getRecoveryInfo(job, sourceDatabase, sp.getScn(), sp.getScnTime(), sp.getName(), isCompleteDatabaseRecovery, getStopListener());
            // Both objects are stored so later actions can read them by type.
            jobObjectRunContext.addActionState(response);
            jobObjectRunContext.addActionState(sp);

            return RunJobObjectActionResponse.succeeded();

        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Fills the response with the current and reset incarnation keys, the recover SCN for
     * point-in-time recovery, and the control file backup piece to restore. The piece stays null
     * when no reset is needed or no backup matches.
     */
    private SelectRecoveryInfoResponse getRecoveryInfo(final Job job, final OracleRmanDatabase database, final Long recoverScn,
                                                       final DateTime recoverScnTime, final String recoverName, final boolean isCompleteDatabaseRecovery,
                                                       final StopListener stopListener) throws OracleRmanDiscoveryServiceException {

        SelectRecoveryInfoResponse response = new SelectRecoveryInfoResponse();

        // Zero means no reset. For complete recovery it also stays zero if listing incarnations
        // throws, because that exception is then only logged and the run continues.
        Long resetIncarnationKey = 0L;
        Long latestIncarnationKey = 0L;
        String controlFileBackupPieceRestore = null;

        // The recover SCN is only set for point-in-time recovery; complete recovery leaves it at
        // the response's default.
        if (!isCompleteDatabaseRecovery) {
            response.setRecoverScn(recoverScn);
        }

        try {
            List<OracleRmanDatabaseIncarnation> incarnations = oracleRmanDatabaseService.getDatabaseIncarnations(database, stopListener);
            Pair<Long, Long> resetIncarnationInfo = getResetIncarnationInfo(incarnations, recoverScn, recoverScnTime, isCompleteDatabaseRecovery);

            latestIncarnationKey = resetIncarnationInfo.getOne();
            resetIncarnationKey = resetIncarnationInfo.getTwo();

        } catch (OracleRmanDiscoveryServiceException e) {
            alerter.error(e);
            // For point-in-time recovery the incarnations are required, so the exception is
            // rethrown and ends in run's catch block.
            if (!isCompleteDatabaseRecovery) {
                throw e;
            }
        }

        // A control file backup is only searched for when a reset key was chosen that differs from
        // the newest incarnation.
        if (resetIncarnationKey > 0 && !latestIncarnationKey.equals(resetIncarnationKey)) {
            List<OracleRmanBackupInfo> controlFileDatabaseBackups = oracleRmanDatabaseService.getControlFileDatabaseBackups(database, stopListener);

            //Compare the persisted Database Restore Point with a database backup by name
            for (OracleRmanBackupInfo backupInfo : controlFileDatabaseBackups) {
                // First preference is the backup whose name equals the savepoint name.
                if (backupInfo.getName().equals(recoverName)) {
                    controlFileBackupPieceRestore = backupInfo.getBackupPiece();
                    break;
                }
            }

            //[Fallback]: Set the backup piece if the named database restore point is not found
            if (controlFileBackupPieceRestore == null) {
                // Otherwise takes the first backup, in the order the service returned them, whose
                // SCN time is after the recovery time.
                for (OracleRmanBackupInfo backupInfo : controlFileDatabaseBackups) {
                    if (backupInfo.getScnTime().isAfter(recoverScnTime)) {
                        controlFileBackupPieceRestore = backupInfo.getBackupPiece();
                        break;
                    }
                }
            }

            if (controlFileBackupPieceRestore == null) {
                // Example: with a latest control file SCN of 900 and a recover SCN of 1000, the
                // error event is raised; with 1200, it is not. Either way the run continues with a
                // null backup piece.
                Long latestControlFileScn = this.oracleRmanDatabaseService.getLatestControlFileScn(database, stopListener);
                if (latestControlFileScn < recoverScn) {
                    alerter.alarmError(EventConstants.SOURCE.JOB, new EventError148(job, database, eventRenderingService.describe(activity, job.getHvType()), Lang.get("oracle.rman.services.jobrunner.jo.action.run.recover.control.file.does.not.exist")));
                }
            }
        }

        response.setCurrentIncarnationKey(latestIncarnationKey)
                .setResetIncarnationKey(resetIncarnationKey)
                .setRestoreControlFileBackupPiece(controlFileBackupPieceRestore);
        return response;
    }

    /**
     * Returns the newest incarnation key first and the reset key second, with 0 meaning no reset.
     */
    private Pair<Long, Long> getResetIncarnationInfo(List<OracleRmanDatabaseIncarnation> incarnations, Long recoverScn, DateTime recoverScnTime, boolean isCompleteDatabaseRecovery) {

        Long latestIncarnationKey = 0L;
        Long resetIncarnationKey = 0L;

        // Sorts the caller's list in place, in reverse of the incarnations' natural order. That
        // order decides which match wins below; the newest key does not depend on it, because it
        // is a plain maximum.
        incarnations.sort(Collections.reverseOrder());
        for (OracleRmanDatabaseIncarnation incarnation : incarnations) {
            if (incarnation.getIncKey() > latestIncarnationKey) {
                latestIncarnationKey = incarnation.getIncKey();
            }
            // The first incarnation in sorted order whose reset SCN is at or before the recover
            // SCN, and whose reset time is not after the recovery time, becomes the reset key. For
            // example, if the sort puts key 2 (reset SCN 5000) before key 1 (reset SCN 1) and the
            // recover SCN is 3000, key 2 is skipped and key 1 is chosen.
            if (resetIncarnationKey <= 0 && (incarnation.getResetScn() <= recoverScn && !incarnation.getResetTime().isAfter(recoverScnTime))) {
                resetIncarnationKey = incarnation.getIncKey();
            }
        }

        // Complete recovery never resets. Matching the newest incarnation needs no reset either:
        // in the example, a recover SCN of 6000 selects key 2, which equals the newest key, so the
        // result becomes 0.
        if (isCompleteDatabaseRecovery || latestIncarnationKey.equals(resetIncarnationKey)) {
            resetIncarnationKey = 0L;
        }

        return new ImmutablePair<>(latestIncarnationKey, resetIncarnationKey);
    }
}
