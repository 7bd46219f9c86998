package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Powers off the failed-over VM (the source of a failback job object) before the last copy pass of
 * the failback, so that no change made on it is lost.
 */
@Component(PowerOffReplicaVm.BEAN_NAME)
@Scope("prototype")
public class PowerOffReplicaVm extends AbstractPowerOffReplicaVm {

    public static final String BEAN_NAME = "PowerOffReplicaVm";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

    @Override
    protected String getSourceVid(RunJobObjectActionRequest request) {
        return request.getContext().getSourceObject().getSourceVid();
    }

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }
}
