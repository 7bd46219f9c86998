package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.job.run.action.dataCopy.ProxmoxReplicationService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractReplicationDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.settings.core.SettingsService;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The replication of a Proxmox VM into a replica VM on the target node through the Proxmox
 * plugin; the replica and its savepoints are accounted after the copy.
 */
@Component(ReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class ReplicationDataCopy extends AbstractReplicationDataCopy {
    public static final String BEAN_NAME = "ProxmoxReplicationDataCopy";

    @Autowired
    private ProxmoxReplicationService proxmoxReplicationService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * A failed run that still made a replica savepoint is accounted too.
     */
    @Override
    protected boolean isAccountedAfterFailure(RunDataCopyResponse runDataCopyResponse) {
        return ProxmoxReplicationService.createdReplicaSavepoint(runDataCopyResponse);
    }

    @Override
    protected void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime, JobObjectRunContext jobObjectRunContext,
                                       boolean stopped) throws Exception {
        proxmoxReplicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime, jobObjectRunContext.getSourceObject(),
                jobObjectRunContext.getSrcInfo(), stopped);
    }

    @Override
    protected String getDifferentialErrorMessageKey() {
        return "proxmox.services.jobrunner.jo.action.data.copy.cbt.fail";
    }

    @Override
    protected ExecuteJobRequest preparePluginCall(ReplicationCall call) throws Exception {
        // Falls back to NORMAL when the setting holds no value.
        JobConstants.PROXMOX_API_BEHAVIOR apiBehavior = settingsService.getEnumValue("system.proxmox.job.root.api.behavior",
                JobConstants.PROXMOX_API_BEHAVIOR.NORMAL, JobConstants.PROXMOX_API_BEHAVIOR.class);
        return proxmoxReplicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION, call.getExecutionStartTime(), call.getJob(),
                call.getJobExecution(), call.getJobOptions(), null, call.getJobObject(), (VirtualMachine) call.getSourceItem(), call.getTargetName(),
                call.getTransporters().getSourceTransporter(), call.getTransporters().getTargetTransporter(), call.getDisksToProcess(), false,
                call.getJobObjectRunContext().isSkipSwap(), call.getJobObjectRunContext().isSkipUnusedBlocks(), call.getDifferentialTrackingMode(),
                call.getDifferentialTrackingFallbackAction(), call.isResetHypervisorBeforeRun(), call.getProgressListener(),
                call.getCustomStateListener(), call.getStopListener(), call.getBandwidthLimit(), call.isUseAppAware(), call.isAppAwareIgnoreErrors(),
                apiBehavior, false);
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        proxmoxReplicationService.applyTargetToLastPluginJobPublic(getLastPluginJob(), sourceObject);
        super.closeLastPluginCall(sourceObject);
    }
}
