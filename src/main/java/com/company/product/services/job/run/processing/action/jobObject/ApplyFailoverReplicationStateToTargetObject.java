package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Marks the VM that a replica failover made (the target of the job object) as failed over.
 */
@Component(ApplyFailoverReplicationStateToTargetObject.BEAN_NAME)
@Scope("prototype")
public class ApplyFailoverReplicationStateToTargetObject extends AbstractApplyReplicationState {

    public static final String BEAN_NAME = "ApplyFailoverReplicationStateToTargetObject";

    @Override
    protected Job.TYPE getJobType() {
        return Job.TYPE.REPLICA_FAILOVER;
    }

    @Override
    protected String getVmVid(SourceObject sourceObject) {
        return sourceObject.getTargetVid();
    }

    @Override
    protected VirtualMachine.REPLICATION_STATE getReplicationState() {
        return VirtualMachine.REPLICATION_STATE.FAILOVER;
    }
}
