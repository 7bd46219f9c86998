package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareReplicationService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractReplicationDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The replication of a VMware VM, or of a backup of one, into a replica VM on the target host
 * through the VMware plugin; the replica and its savepoints are accounted after the copy.
 */
@Component(ReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class ReplicationDataCopy extends AbstractReplicationDataCopy {

    public static final String BEAN_NAME = "VmwareReplicationDataCopy";

    @Autowired
    private VmwareReplicationService replicationService;

    @Override
    protected void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime, JobObjectRunContext jobObjectRunContext,
                                       boolean stopped) throws Exception {
        replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime, jobObjectRunContext.getSourceObject(),
                jobObjectRunContext.getSrcInfo(), stopped);
        replicationService.updateLastBackupReplicationSavepoint((JobObject) jobObjectRunContext.getSourceObject());
    }

    @Override
    protected ExecuteJobRequest preparePluginCall(ReplicationCall call) throws Exception {
        if (!(call.getSourceItem() instanceof VirtualMachine)) {
            return replicationService.prepareReplicationFromBackupPluginCall(EventConstants.ACTIVITY.REPLICATION, call.getExecutionStartTime(),
                    call.getJob(), call.getJobExecution(), call.getJobObject(), (BackupObject) call.getSourceItem(), call.getTargetName(),
                    call.getTransporters().getSourceTransporter(), call.getTransporters().getTargetTransporter(), call.getDisksToProcess(),
                    call.getProgressListener(), call.getCustomStateListener(), call.getStopListener(), call.getBandwidthLimit());
        }
        return replicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION, call.getExecutionStartTime(), call.getJob(),
                call.getJobExecution(), call.getJobOptions(), null, call.getJobObject(), (VirtualMachine) call.getSourceItem(), call.getTargetName(),
                call.getTransporters().getSourceTransporter(), call.getTransporters().getTargetTransporter(), call.getDisksToProcess(), false,
                call.getJobObjectRunContext().isSkipSwap(), false, call.getDifferentialTrackingMode(), call.getDifferentialTrackingFallbackAction(),
                call.isResetHypervisorBeforeRun(), call.getProgressListener(), call.getCustomStateListener(), call.getStopListener(),
                call.getBandwidthLimit(), call.isUseAppAware(), call.isAppAwareIgnoreErrors(), false, false);
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        replicationService.applyTargetToLastPluginJob(getLastPluginJob(), sourceObject);
        super.closeLastPluginCall(sourceObject);
    }
}
