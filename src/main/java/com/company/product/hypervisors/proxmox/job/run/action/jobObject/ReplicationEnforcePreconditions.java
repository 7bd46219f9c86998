package com.company.product.hypervisors.proxmox.job.run.action.jobObject;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForReplicationJob;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The checks of a Proxmox replication job object after its resources are locked; a replica on
 * another node than the one now chosen as target is replaced.
 */
@Component(ReplicationEnforcePreconditions.BEAN_NAME)
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class ReplicationEnforcePreconditions extends AbstractEnforcePreconditionsForReplicationJob {

    public static final String BEAN_NAME = "ProxmoxReplicationEnforcePreconditionsAfterLock";

    @Override
    protected boolean isTargetLuDifferent(SourceObject sourceObject) {
        return sourceObject.getTargetLuVid() != null && !sourceObject.getTargetLuVid().equals(sourceObject.getTargetLuCurrentVid());
    }
}
