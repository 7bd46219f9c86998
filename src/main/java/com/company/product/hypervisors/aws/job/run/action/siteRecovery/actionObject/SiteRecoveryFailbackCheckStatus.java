/*
 * Checks that an AWS virtual machine can be failed back, and stops the site recovery item when it
 * cannot. It loads the source VM from inventory and requires its replication state to be FAILOVER.
 * In any other state it records a normal-state event and fails the item with a localized message.
 * Otherwise it calls the recovery point notification and succeeds. Any throwable is logged and
 * ends in a failure that cannot be retried.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery.actionObject;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.AbstractSiteRecoveryCheckStatus;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsFailbackCheckStatus")
@Scope("prototype")
public class SiteRecoveryFailbackCheckStatus extends AbstractSiteRecoveryCheckStatus {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            SourceObject actionObject = request.getSiteRecoveryObject();
            // The VM is loaded with getExisting, unlike the failover check, which loads with get
            // and tests for null.
            VirtualMachine vm = (VirtualMachine) InventoryUtils.getExisting(gr, actionObject.getSourceVid());
            if (vm.getReplicationState() != VirtualMachine.REPLICATION_STATE.FAILOVER) {
                // The descriptor uses the SITE_RECOVERY activity and the VM's hypervisor type; the
                // same descriptor names the source object in the message below.
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.SITE_RECOVERY, vm.getHvType());
                vmInNormalState(request.getJobRunContext().getJob(), actionObject.getSourceVid(), jobTypeDescriptor);
                return RunSiteRecoveryActionItemResponse.failed(Lang.get("event.site.recovery.action.item.processing.vm.not.in.failover.state",
                        new Object[] {jobTypeDescriptor.getSourceObject(true)}));
            }
            // The notification runs only once the VM has passed the FAILOVER check.
            notifySelectedRecoveryPointUnavailable(request);
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            // Returning setCanRetry(false) means a failed failback check is never retried,
            // whatever the exception type.
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }
}
