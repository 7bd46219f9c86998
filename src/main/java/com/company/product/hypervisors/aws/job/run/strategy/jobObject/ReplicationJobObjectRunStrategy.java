package com.company.product.hypervisors.aws.job.run.strategy.jobObject;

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
 * The actions of each EC2 instance of an AWS replication job, the object-level half of
 * AwsReplicationJobRunStrategy. Like the job level, it selects no transporters: the plugin copies
 * the instance into an AMI.
 */
@Component("AwsReplicationJobObjectRunStrategy")
public class ReplicationJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.REPLICATION, CommonConstants.HvType.AWS, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    synchronized public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject joi,
                                                                        JobRunContext jobRunContext) {
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        EventConstants.ACTIVITY activityType = EventConstants.ACTIVITY.REPLICATION;
        final JobObjectAction replicationDataCopy = create(activityType, "AwsReplicationDataCopy");
        // Listed twice: its second run releases the locks once the data is copied, before the
        // retention policy is applied.
        final SupportsMainJoRun replicationLockResources = (SupportsMainJoRun) create(activityType, "ReplicationLockResources");
        return new GetJobObjectActionsResponse(CollectionUtils.arl(
                replicationLockResources,
                (SupportsMainJoRun) create(activityType, "AwsReplicationEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) replicationDataCopy,
                replicationLockResources,
                (SupportsMainJoRun) create(activityType, "ApplySavepointPolicyToTargetObject")),
                CollectionUtils.arl((SupportsPostJoRun) replicationDataCopy));
    }
}
