/*
 * Starts alert-template monitoring whenever a tenant is enabled. For each enabled tenant,
 * tenantAfterEnable queues a background task under a system account for that tenant id. The task
 * calls startMonitoringAlertTemplate on every registered AlertTemplateServiceIntegration. Only on
 * the master tenant at startup does it also register this bean as a listener on the monitoring
 * alerter. Failures while queuing or while starting integrations are reported to the alerter
 * instead of being thrown.
 */
package com.company.product.services.datasecurity.alert.core.lifecycle;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.datasecurity.alert.core.integration.AlertTemplateServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class AlertTemplateEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // Both conditions must hold, so listener registration is skipped for other tenants and for
        // enables that are not part of startup.
        if (request.isMasterTenant() && request.isStartup()) {
            this.alerter.addListenersForInstance(this);
        }

        // Runs for every tenant, the master included, after the listener step.
        this.scheduleAlertTemplateOperations(request.getTid());
    }

    private void scheduleAlertTemplateOperations(String tid) {
        try {
            this.taskExecutorService.queue(Lang.get("monitoring.alerttemplate.services.data.collection.initialization"),
                    BasicAccountInfo.createSystem(tid),
                    f -> {
                        this.startAlertTemplateMonitoring();
                    });
        } catch (Exception e) {
            this.alerter.error(e);
        }
    }

    private void startAlertTemplateMonitoring() {
        try {
            // canUseAlertTemplate returns true as written, so this guard never returns early.
            if (!this.canUseAlertTemplate()) {
                return;
            }
            IntegrationHolder<AlertTemplateServiceIntegration> dataCollectorIntegration = this.integrationLocatorService
                    .getIntegrations(AlertTemplateServiceIntegration.class);

            // An exception from one integration ends the loop, so later integrations are not
            // started; the catch below logs it.
            for (AlertTemplateServiceIntegration integration : dataCollectorIntegration.getIntegrations()) {
                integration.startMonitoringAlertTemplate();
            }
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    private boolean canUseAlertTemplate() {
        return true;
    }
}
