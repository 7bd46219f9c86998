package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Powers off the original VM of a replica: after a failover the source of the replication, which
 * the failed-over VM replaces; before a failback the VM that the failback overwrites (the target of
 * the job object). A source VM that is gone, as after a disaster, leaves nothing to do.
 */
@Component(PowerOffSourceVm.BEAN_NAME)
@Scope("prototype")
public class PowerOffSourceVm extends AbstractPowerOffReplicaVm {

    public static final String BEAN_NAME = "PowerOffSourceVm";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER, Job.TYPE.REPLICA_FAILBACK);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        String sourceVid = getSourceVid(request);
        if (sourceVid == null || InventoryUtils.get(gr, sourceVid) == null) {
            return RunJobObjectActionResponse.skipped();
        }
        return super.run(request);
    }

    @Override
    protected String getSourceVid(RunJobObjectActionRequest request) {
        return getSourceVmVid(request.getContext().getJob().getType() == Job.TYPE.REPLICA_FAILOVER, request.getContext().getSourceObject());
    }

    /**
     * The original VM of the object: the replication source of its replica in a failover, its
     * target in a failback. Shared with the site recovery forms.
     */
    public String getSourceVmVid(boolean failover, SourceObject sourceObject) {
        return failover ? jobService.getReplicationSourceVidFromTargetVid(sourceObject.getSourceVid()) : sourceObject.getTargetVid();
    }

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }
}
