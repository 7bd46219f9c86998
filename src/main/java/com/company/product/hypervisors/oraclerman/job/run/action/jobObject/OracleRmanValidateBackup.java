/*
 * Checks that the database can be restored to the recovery point chosen earlier in the job, using
 * the SelectRecoveryInfoResponse that SelectRecoveryInfo stores in the run context's action state,
 * so that action must run first in the same context. When the recovery info calls for an
 * incarnation reset, an open database is shut down before the RMAN validate-restore command runs.
 * A failed validation raises a job error event and undoes the reset. A successful validation with
 * a reset records the database as MOUNTED. Every failure, thrown or reported, ends in a
 * non-retryable failed response.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.call.SelectRecoveryInfoResponse;
import com.company.product.hypervisors.oraclerman.job.run.action.jobObject.event.EventError258;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(OracleRmanValidateBackup.BEAN_NAME)
@Scope("prototype")
public class OracleRmanValidateBackup extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "OracleRmanValidateBackup";

    @Autowired
    private OracleRmanDatabaseService oracleRmanDatabaseService;

    /**
     * Only database recovery jobs are accepted; the check is done by assertSupportedJob at the
     * start of run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_ORACLE_DATABASE);

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed relative weight, ten times the weight of 1 returned by SelectRecoveryInfo.
        return 10;
    }

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Both are declared outside the try so the catch block can tell whether they were loaded
        // and raise the job event only when both are known.
        Job job = null;
        OracleRmanDatabase sourceDatabase = null;
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            ProgressListener progress = request.getJobObjectRunListener().getProgressListener();
            job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            progress.report(1000);
            // Reads the response that SelectRecoveryInfo added with addActionState.
            SelectRecoveryInfoResponse recoveryInfo = jobObjectRunContext.getActionState(SelectRecoveryInfoResponse.class);

            StopListener stopListener = getStopListener();

            SourceObject sourceObject = request.getContext().getSourceObject();
            sourceDatabase = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            progress.report(2000);

            // Shutdown happens only when a reset is pending and the database reports itself open;
            // a closed database is left as it is.
            if (recoveryInfo.isResetIncarnationKey() && sourceDatabase.isDatabaseOpen()) {
                oracleRmanDatabaseService.shutdownDatabase(sourceDatabase, stopListener);
            }

            progress.report(3000);

            // SelectRecoveryInfo sets the recover SCN only for point-in-time recovery, so for
            // complete recovery this passes whatever the response holds by default.
            ExecuteCommandResponse response = oracleRmanDatabaseService.validateRestoreDatabase(sourceDatabase, recoveryInfo.getRecoverScn(),
                    recoveryInfo.getCurrentIncarnationKey(), recoveryInfo.getResetIncarnationKey(), stopListener);

            progress.report(7000);

            // A stop is checked before failure, so a stopped command returns without an event and
            // without reverting the incarnation.
            if (response.isStopped()) {
                return RunJobObjectActionResponse.stopped();
            } else if (response.isFailed()) {
                // The reason shown in the event is extracted from the RMAN command output.
                String reason = OracleRmanUtils.getErrorReason(response.getOutput());
                alerter.alarmError(EventConstants.SOURCE.JOB, new EventError258(job, sourceDatabase, reason));

                // Reverts only when a reset was part of this run, returning the database to the
                // incarnation that was current before.
                if (recoveryInfo.isResetIncarnationKey()) {
                    revertDatabaseState(sourceDatabase, recoveryInfo.getCurrentIncarnationKey(), stopListener);
                }

                return RunJobObjectActionResponse.failed().setCanRetry(false);
            } else {
                if (recoveryInfo.isResetIncarnationKey()) {
                    // After a successful validation with a reset, the database is recorded as
                    // MOUNTED and saved back to the inventory it was read from.
                    sourceDatabase.setState(OracleRmanDatabase.STATE.MOUNTED);
                    this.gr.save(sourceDatabase);
                }

                progress.report(9000);

                return RunJobObjectActionResponse.succeeded();
            }

        } catch (Throwable t) {
            // Any throwable is logged; the event needs both the job and the database, so a failure
            // before the database is loaded only logs it.
            alerter.error(t);
            if (job != null && sourceDatabase != null) {
                String reason = Utils.getDescription(t);
                alerter.alarmError(EventConstants.SOURCE.JOB, new EventError258(job, sourceDatabase, reason));
            }
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Resets the database to the given incarnation, then reopens it if the database object reports
     * open. Exceptions propagate to run's catch block, which raises the error event and returns a
     * failure.
     */
    private void revertDatabaseState(OracleRmanDatabase database, Long incarnation, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        oracleRmanDatabaseService.resetIncarnationDatabase(database, incarnation, stopListener);

        if (database.isDatabaseOpen()) {
            oracleRmanDatabaseService.openDatabase(database, stopListener);
        }
    }

}
