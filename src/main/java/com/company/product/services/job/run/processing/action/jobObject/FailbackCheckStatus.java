package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A replica failback goes on only when the VM it fails back (the source of the job object) is
 * failed over.
 */
@Component(FailbackCheckStatus.BEAN_NAME)
@Scope("prototype")
public class FailbackCheckStatus extends AbstractCheckReplicationState {

    public static final String BEAN_NAME = "FailbackCheckStatus";

    @Override
    protected Job.TYPE getJobType() {
        return Job.TYPE.REPLICA_FAILBACK;
    }

    @Override
    public String getVmVid(SourceObject sourceObject) {
        return sourceObject.getSourceVid();
    }

    @Override
    protected boolean isFailoverStateNeeded() {
        return true;
    }
}
