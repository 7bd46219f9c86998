package com.company.product.hypervisors.aws.ict.operations;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.ict.integration.AbstractListedItemsApplyJobIctChangesOperation;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;

import org.springframework.stereotype.Component;

/**
 * Applies the ICT changes found for AWS jobs and site recovery actions. AWS jobs list their
 * instances one by one; the modification events found by the check (new disks, migrated replicas)
 * are handled. Failover and failback actions follow the replica AMIs of the replication jobs they name.
 */
@Component("AwsApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractListedItemsApplyJobIctChangesOperation {

    public ApplyJobIctChangesOperation() {
        super("AWS");
    }

    /**
     * A replica AMI to launch an instance from, from its latest recovery point at the run, of the
     * instance type that the container names (the AMI's own where it names none).
     */
    @Override
    protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, VirtualMachine vm) {
        return constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position, targetName, null, null, null, null, null, null,
                null, false, null, null).setTargetInstanceType(((JobContainer) sourceContainer).getTargetInstanceType());
    }

    /**
     * A failed-over replica AMI to bring back: its target is the instance that the last failover
     * launched from it (the target of a failover action's object of the AMI; none before a
     * failover), replicated into a new AMI of the AMI's region, from which an instance of the
     * container's instance type is launched.
     */
    @Override
    protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
            int position, String targetName, VirtualMachine vm) {
        String instanceVid = null;
        for (JobObject jo : gr.getMultipleByAttribute(JobObject.class, Restriction.asc("id"), "sourceVid", sourceVid)) {
            if (jo.getTargetVid() != null && InventoryUtils.get(gr, jo.getTargetVid()) instanceof Ec2Instance) {
                instanceVid = jo.getTargetVid();
            }
        }
        return constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position, targetName,
                InventoryTypeService.toVid(((Ami) vm).getRegion()), null, null, null, null, null, null, false, null, instanceVid)
                .setTargetInstanceType(((JobContainer) sourceContainer).getTargetInstanceType());
    }
}
