package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.integration.JobRunStrategyIntegration;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The object-level half of BackupCopyJobRunStrategy, registered for the same job types and
 * hypervisor types: each backup is copied into the target repository, or onto tape.
 */
@Component("BackupCopyJobObjectRunStrategy")
public class BackupCopyJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @PostConstruct
    private void init() {
        IntegrationHolder<JobRunStrategyIntegration> integrations = integrationLocatorService.getIntegrations(JobRunStrategyIntegration.class);
        JobObjectRunStrategy thisBean = (JobObjectRunStrategy) beanFactory.getBean(beanName);
        for (Enum hvType : integrations.getIntegrationKeys()) {
            for (Job.TYPE type : integrations.get(hvType).getSupportedBackupCopyTypes().getTypes()) {
                jobRunnerService.register(type, (CommonConstants.HvType) hvType, thisBean);
            }
        }
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP_COPY;
        if (context.getJob().isBackupCopyToTape()) {
            // As the recovery from tape: the execution order and the data copy also run in the
            // post stage, in reverse order.
            JobObjectAction runJobObjectExecutionOrder = create(type, "RunJobObjectExecutionOrder");
            JobObjectAction toTapeDataCopy = create(type, "BackupCopyToTapeDataCopy");
            return new GetJobObjectActionsResponse(CollectionUtils.arl(
                    (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsBeforeLock"),
                    (SupportsMainJoRun) create(type, "BackupCopyLockResources"),
                    (SupportsMainJoRun) runJobObjectExecutionOrder,
                    (SupportsMainJoRun) create(type, "SelectBackupMode"),
                    (SupportsMainJoRun) toTapeDataCopy
            ), CollectionUtils.arl(
                    (SupportsPostJoRun) toTapeDataCopy,
                    (SupportsPostJoRun) runJobObjectExecutionOrder));
        }
        JobObjectAction selectAndLockTransporters = create(type, "BackupCopyJobSelectAndLockTransporters");
        JobObjectAction backupCopyDataCopy = create(type, "BackupCopyDataCopy");
        return new GetJobObjectActionsResponse(CollectionUtils.arl(
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create(type, "BackupCopyLockResources"),
                (SupportsMainJoRun) selectAndLockTransporters,
                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                (SupportsMainJoRun) create(type, "SelectBackupMode"),
                (SupportsMainJoRun) backupCopyDataCopy
        ), CollectionUtils.arl(
                (SupportsPostJoRun) selectAndLockTransporters,
                (SupportsPostJoRun) backupCopyDataCopy));
    }
}
