package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.dataCopy.HypervReplicationService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractReplicationDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The replication of a Hyper-V VM, or of a backup of one, into a replica VM on the target host
 * through the Hyper-V plugin; the replica and its savepoints are accounted after the copy.
 */
@Component(ReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class ReplicationDataCopy extends AbstractReplicationDataCopy {

    public static final String BEAN_NAME = "HypervReplicationDataCopy";

    @Autowired
    private HypervReplicationService replicationService;

    @Autowired
    private QuiescingService quiescingService;

    @Override
    protected void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime, JobObjectRunContext jobObjectRunContext,
                                       boolean stopped) throws Exception {
        replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime, jobObjectRunContext.getSourceObject(),
                jobObjectRunContext.getSrcInfo(), stopped);
        replicationService.updateLastBackupReplicationSavepoint((JobObject) jobObjectRunContext.getSourceObject());
    }

    @Override
    protected String getDifferentialErrorMessageKey() {
        return "hyperv.services.jobrunner.jo.action.data.copy.cbt.fail";
    }

    @Override
    protected ExecuteJobRequest preparePluginCall(ReplicationCall call) throws Exception {
        if (!(call.getSourceItem() instanceof VirtualMachine)) {
            return replicationService.prepareReplicationFromBackupPluginCall(EventConstants.ACTIVITY.REPLICATION, call.getExecutionStartTime(),
                    call.getJob(), call.getJobExecution(), call.getJobObject(), (BackupObject) call.getSourceItem(), call.getTargetName(),
                    call.getTransporters().getSourceTransporter(), call.getTransporters().getTargetTransporter(), call.getDisksToProcess(),
                    call.getProgressListener(), call.getCustomStateListener(), call.getStopListener(), call.getBandwidthLimit());
        }
        boolean agentInstalled = AgentHolder.isInstalled(call.getJobObjectRunContext().getActionState(AgentHolder.class));
        if (agentInstalled) {
            ((QuiescingServiceImpl) quiescingService).setJobStopListener(call.getStopListener());
            ((QuiescingServiceImpl) quiescingService).init(call.getJobObjectRunContext());
        }
        return replicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION, call.getExecutionStartTime(), call.getJob(),
                call.getJobExecution(), call.getJobOptions(), null, call.getJobObject(), (VirtualMachine) call.getSourceItem(), call.getTargetName(),
                call.getTransporters().getSourceTransporter(), call.getTransporters().getTargetTransporter(), call.getDisksToProcess(), false,
                call.getJobObjectRunContext().isSkipSwap(), false, call.getDifferentialTrackingMode(), call.getDifferentialTrackingFallbackAction(),
                call.isResetHypervisorBeforeRun(), call.getProgressListener(), call.getCustomStateListener(), call.getStopListener(),
                call.getBandwidthLimit(), agentInstalled ? quiescingService : null, call.isUseAppAware(), call.isAppAwareIgnoreErrors());
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        replicationService.applyTargetToLastPluginJob(getLastPluginJob(), sourceObject);
        super.closeLastPluginCall(sourceObject);
    }
}
