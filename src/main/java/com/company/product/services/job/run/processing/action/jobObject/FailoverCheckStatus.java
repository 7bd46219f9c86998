package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A replica failover stops when the VM that an earlier failover made (the target of the job
 * object) is still failed over.
 */
@Component(FailoverCheckStatus.BEAN_NAME)
@Scope("prototype")
public class FailoverCheckStatus extends AbstractCheckReplicationState {

    public static final String BEAN_NAME = "FailoverCheckStatus";

    @Override
    protected Job.TYPE getJobType() {
        return Job.TYPE.REPLICA_FAILOVER;
    }

    @Override
    public String getVmVid(SourceObject sourceObject) {
        return sourceObject.getTargetVid();
    }

    @Override
    protected boolean isFailoverStateNeeded() {
        return false;
    }
}
