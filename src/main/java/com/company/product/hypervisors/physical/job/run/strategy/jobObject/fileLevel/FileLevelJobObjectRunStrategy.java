package com.company.product.hypervisors.physical.job.run.strategy.jobObject.fileLevel;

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

import org.springframework.stereotype.Component;

/**
 * The object-level half of the physical FileLevelJobRunStrategy: the workflow of one machine of a
 * file-level backup job.
 */
@Component("PhysicalFileLevelJobObjectRunStrategy")
public class FileLevelJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.FILE_LEVEL, CommonConstants.HvType.PHYSICAL, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.FILE_LEVEL;
        // Repository selection, transporter selection and the data copy also take part in the post
        // run, so each is created once.
        JobObjectAction selectTargetRepository = create(activity, "SelectTargetBackupRepository");
        JobObjectAction selectAndLockTransporters = create(activity, "FileLevelSelectAndLockTransporters");
        JobObjectAction dataCopy = create(activity, "FileLevelDataCopy");
        return new GetJobObjectActionsResponse(
                CollectionUtils.arlm(
                        (SupportsMainJoRun) selectTargetRepository,
                        (SupportsMainJoRun) create(activity, "BackupEnforcePreconditionsBeforeLock"),
                        (SupportsMainJoRun) create(activity, "BackupLockResources"),
                        (SupportsMainJoRun) selectAndLockTransporters,
                        (SupportsMainJoRun) create(activity, "AllocateBandwidth"),
                        (SupportsMainJoRun) create(activity, "SelectBackupMode"),
                        (SupportsMainJoRun) dataCopy,
                        (SupportsMainJoRun) create(activity, "ApplySavepointPolicyToTargetObject")),
                CollectionUtils.arl(
                        (SupportsPostJoRun) selectAndLockTransporters,
                        (SupportsPostJoRun) selectTargetRepository,
                        (SupportsPostJoRun) dataCopy));
    }
}
