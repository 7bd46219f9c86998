package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype-scoped bean that gives the shared select-and-lock step the VMware transporter
 * selection service and the job types it reports as supported. A failover replicates the last
 * changes of the source VM into the replica, so its transporters are those of the replication job
 * object.
 */
@Component("SiteRecoveryVmwareSelectAndLockTransporters")
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

    @Autowired
    protected VmwareTransporterSelectionService vmwareTransporterSelectionService;

    /**
     * Only these four job types are returned by getSupportedJobTypes.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.REPLICATION,
            Job.TYPE.RECOVERY_VMS,
            Job.TYPE.FLASH_BOOT);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return vmwareTransporterSelectionService;
    }

    @Override
    protected SourceObject getSelectionObject(RunSiteRecoveryActionItemContext context, SourceObject actionObject) {
        return context.getReplicationJobObject() != null ? context.getReplicationJobObject() : actionObject;
    }
}
