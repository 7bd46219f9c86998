package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Writes the alert and refresh progress of a discovery item.
 */
@Component
public class ManageStateOperation extends AbstractDiscoveryOperation {

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void attachAlert(DiscoveryItem di, Alert alert) throws HypervisorDiscoveryServiceException {
        try {
            DiscoveryItem local = gr.reattach(di);
            local.getStateInfo().setAlert(alert);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setProgress(DiscoveryItem di, Integer progress) throws HypervisorDiscoveryServiceException {
        try {
            DiscoveryItem local = gr.reattach(di);
            local.getStateInfo().setProgress(progress);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
