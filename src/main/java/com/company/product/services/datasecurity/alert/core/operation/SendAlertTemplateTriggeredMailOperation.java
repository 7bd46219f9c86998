/*
 * Sends pending alert-history mail for every enabled local tenant and the master. run exits early
 * when email is not configured or when another call already holds the lock. If the master tenant
 * is enabled, it then runs as system in each tenant and calls sendMail on every registered
 * AlertHistoryServiceIntegration.
 */
package com.company.product.services.datasecurity.alert.core.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.datasecurity.alert.core.integration.AlertHistoryServiceIntegration;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.email.EmailService;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendAlertTemplateTriggeredMailOperation {

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private EmailService emailService;

    /**
     * Guards run against concurrent execution; it is taken with tryLock, so a second caller
     * returns at once instead of waiting.
     */
    private final Lock singleUseLock = new ReentrantLock();


    public void run() {
        if (!this.emailService.isConfigured()) {
            return;
        }

        // Placed after the email check and before the try, so the finally block unlocks only when
        // the lock was actually acquired.
        if (!this.singleUseLock.tryLock()) {
            return;
        }

        try {
            // Returning here still passes through finally, which releases the lock.
            if (!MultitenancyInfoService.isMasterTenantEnabled()) {
                return;
            }
            Map<String, TenantInfo> tenantsInfoMap = this.multitenancyInfoService.getEnabledLocalTenantsWithMaster();
            for (String tid : tenantsInfoMap.keySet()) {
                // Each tenant id gets its own run-as block, so integrations are looked up and
                // called within that tenant's context.
                new RunAsClosure()
                {
                    @Override
                    public <T> T execute() throws Exception {

                        IntegrationHolder<AlertHistoryServiceIntegration> integrations = SendAlertTemplateTriggeredMailOperation.this.integrationLocatorService
                                .getIntegrations(AlertHistoryServiceIntegration.class);

                        for (AlertHistoryServiceIntegration integration : integrations.getIntegrations()) {
                            integration.sendMail();
                        }

                        return null;
                    }
                }.runAsSystemNoException(tid);
            }
        } finally {
            this.singleUseLock.unlock();
        }
    }
}
