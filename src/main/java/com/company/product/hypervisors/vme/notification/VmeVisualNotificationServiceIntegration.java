/*
 * Reports the VME error count for the visual notification badge, combining the discovery service's
 * item count with the DAO's per-item alarm count.
 */
package com.company.product.hypervisors.vme.notification;

import com.company.product.hypervisors.vme.discovery.core.VmeDiscoveryService;
import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.HypervisorVisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmeVisualNotificationServiceIntegration implements HypervisorVisualNotificationServiceIntegration {

    @Autowired
    private VmeNotificationDao vmeNotificationDao;

    @Autowired
    private VmeDiscoveryService vmeDiscoveryService;

    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        try {
            // With no discovery items the DAO query is skipped and the count is 0.
            long count = vmeDiscoveryService.getDiscoveryItemCount();
            if (count > 0) {
                return new VisualNotificationStateResponse().setErrorCount(vmeNotificationDao.countFailed());
            }
            return new VisualNotificationStateResponse().setErrorCount(0);
        } catch (Throwable t) {
            throw new VisualNotificationServiceException();
        }
    }

}
