/*
 * Checks that an AWS virtual machine is not already failed over before a failover runs. It looks
 * up the source VM in inventory and fails the item only when the VM exists and its replication
 * state is FAILOVER; in that case it first records a failover-state event. A VM that cannot be
 * found passes the check. Recovery point notification happens only for planned failovers. Any
 * throwable is logged and turns into a failure that cannot be retried.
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

@Component("SiteRecoveryAwsFailoverCheckStatus")
@Scope("prototype")
public class SiteRecoveryFailoverCheckStatus extends AbstractSiteRecoveryCheckStatus {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            SourceObject actionObject = request.getSiteRecoveryObject();
            // Unlike the failback check, this lookup uses get and may return null, so the next
            // condition tests vm before reading its state.
            VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, actionObject.getSourceVid());
            if (vm != null && vm.getReplicationState() == VirtualMachine.REPLICATION_STATE.FAILOVER) {
                // The descriptor here uses the REPLICATION activity rather than SITE_RECOVERY; its
                // source object text fills the message argument.
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, vm.getHvType());
                vmInFailoverState(request.getJobRunContext().getJob(), actionObject.getSourceVid(), jobTypeDescriptor);
                return RunSiteRecoveryActionItemResponse.failed(Lang.get("event.site.recovery.action.item.processing.vm.in.failover.state",
                        new Object[] {jobTypeDescriptor.getSourceObject(true)}));
            }
            // For a failover that is not planned, the check succeeds without calling the recovery
            // point notification.
            if (request.isPlannedFailover()) {
                notifySelectedRecoveryPointUnavailable(request);
            }
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }
}
