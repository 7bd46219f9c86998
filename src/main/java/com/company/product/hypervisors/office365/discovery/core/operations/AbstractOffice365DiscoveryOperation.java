package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared base for the Office 365 discovery operations: it reports refresh progress both on the
 * discovery item and on the event that tells of the refresh.
 */
public abstract class AbstractOffice365DiscoveryOperation extends AbstractDiscoveryOperation {

    @Autowired
    private HypervisorDiscoveryService discoveryItemProgressService;

    /**
     * A listener over 0..100 that sets the item's progress and the event's progress. Reports run as
     * system under the tenant of the account that created the listener; a failure of either update
     * is only logged.
     */
    protected ProgressListener getProgressListener(final Event event, final Office365DiscoveryItem di) {
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        return ProgressListener.create(0, 100, progress -> new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                try {
                    discoveryItemProgressService.setProgress(di, progress);
                } catch (HypervisorDiscoveryServiceException e) {
                    alerter.error(e);
                }
                try {
                    alerter.updateProgressAndDescription(event, progress, null);
                } catch (Exception e) {
                    alerter.error(e);
                }
                return null;
            }
        }.runAsSystemNoException(accountInfo.getTenantIdentifier()));
    }
}
