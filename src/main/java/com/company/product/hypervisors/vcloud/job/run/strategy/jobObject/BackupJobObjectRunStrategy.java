package com.company.product.hypervisors.vcloud.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractRepositoryBackupJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import org.springframework.stereotype.Component;

/**
 * The actions of each VM of a vCloud backup job, the object-level half of
 * VcloudBackupJobRunStrategy. The VMs of a vApp are backed up as its child job objects, which run
 * before it; the vApp has no data copy of its own, so its step checks and locks it and applies the
 * retention to the backups of its VMs.
 */
@Component("VcloudBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractRepositoryBackupJobObjectRunStrategy {

    public BackupJobObjectRunStrategy() {
        super(CommonConstants.HvType.VCLOUD, "Vcloud", "VcloudApplySavepointPolicyToTargetObject");
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext) {
        if (actionType != ACTION_TYPE.RUN || !VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
            return super.getJobObjectActions(actionType, sourceObject, jobRunContext);
        }
        EventConstants.ACTIVITY backup = EventConstants.ACTIVITY.BACKUP;
        JobObjectAction selectTargetRepository = create(backup, "SelectTargetBackupRepository");
        return new GetJobObjectActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainJoRun) selectTargetRepository,
                        (SupportsMainJoRun) create(backup, "BackupEnforcePreconditionsBeforeLock"),
                        (SupportsMainJoRun) create(backup, "BackupLockResources"),
                        (SupportsMainJoRun) create(backup, "VcloudBackupEnforcePreconditionsAfterLock"),
                        (SupportsMainJoRun) create(backup, "VcloudApplySavepointPolicyToTargetObject")),
                CollectionUtils.arl((SupportsPostJoRun) selectTargetRepository));
    }
}
