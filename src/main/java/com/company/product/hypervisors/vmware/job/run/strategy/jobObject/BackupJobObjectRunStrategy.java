package com.company.product.hypervisors.vmware.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The actions of a VMware VM backup: the VMware plugin tracks the changed blocks of the VM and
 * removes its temporary snapshot itself, so no differential mode selection or snapshot clean-up
 * runs before the data copy.
 */
@Component("VmwareBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.VMWARE, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        // Only the RUN action type is handled; any other type throws FeatureNotSupportedException.
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }

        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
        // Transporter selection, data copy and repository selection are kept in variables because
        // the same instances also take part in the post run.
        JobObjectAction selectTransporters = create(type, "VmwareSelectAndLockTransporters");
        JobObjectAction runDataCopy = create(type, "VmwareBackupDataCopy");
        // Resource locking appears only in the main list and has no post step here.
        var lockResources = (SupportsMainJoRun) create(type, "BackupLockResources");

        JobObjectAction createBackupRepository = create(type, "SelectTargetBackupRepository");
        // Order matters. Preconditions are checked before the lock, resources are refreshed after
        // it, and then checked again. Transporters are selected before bandwidth allocation and
        // data copy.
        List<SupportsMainJoRun> actions = CollectionUtils.arlm(
                (SupportsMainJoRun) createBackupRepository,
                (SupportsMainJoRun) create(type, "BackupEnforcePreconditionsBeforeLock"),
                lockResources,
                (SupportsMainJoRun) create(type, "RefreshJobObjectResources"),
                (SupportsMainJoRun) create(type, "VmwareBackupEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) selectTransporters,
                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                (SupportsMainJoRun) create(type, "PrepareSourceVm"),
                (SupportsMainJoRun) create(type, "PreTruncateExchangeLogs"),
                (SupportsMainJoRun) create(type, "SelectBackupMode"),
                (SupportsMainJoRun) create(type, "FileSystemStructureAction"),
                (SupportsMainJoRun) runDataCopy,
                (SupportsMainJoRun) create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                (SupportsMainJoRun) create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs"),
                (SupportsMainJoRun) create(type, "ApplySavepointPolicyToTargetObject")
        );

        // The post list reuses the main-run instances of transporter selection, repository
        // selection and data copy, in that order.
        return new GetJobObjectActionsResponse(actions, CollectionUtils.arl(
                (SupportsPostJoRun) selectTransporters,
                (SupportsPostJoRun) createBackupRepository,
                (SupportsPostJoRun) runDataCopy
        ));
    }

}
