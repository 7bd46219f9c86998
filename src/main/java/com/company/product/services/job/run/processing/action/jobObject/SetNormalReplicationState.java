package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Ends the failover state of the failed-over VM (the source of the failback job object) once the
 * workload runs on the original VM again.
 */
@Component(SetNormalReplicationState.BEAN_NAME)
@Scope("prototype")
public class SetNormalReplicationState extends AbstractApplyReplicationState {

    public static final String BEAN_NAME = "SetNormalReplicationState";

    @Override
    protected Job.TYPE getJobType() {
        return Job.TYPE.REPLICA_FAILBACK;
    }

    @Override
    protected String getVmVid(SourceObject sourceObject) {
        return sourceObject.getSourceVid();
    }

    @Override
    protected VirtualMachine.REPLICATION_STATE getReplicationState() {
        return VirtualMachine.REPLICATION_STATE.NORMAL;
    }
}
