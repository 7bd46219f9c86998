/*
 * For the master tenant only, enabling the tenant queues a periodic background task that runs the
 * triggered-alert mail operation every five minutes. Other tenants queue nothing, so the mail run
 * is scheduled once on the master tenant rather than once per tenant.
 */
package com.company.product.services.datasecurity.alert.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.datasecurity.alert.core.operation.SendAlertTemplateTriggeredMailOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service     
public class AlertMailQueueService implements TenantLifecycleAware
{
    @Autowired
    protected TaskExecutorService taskExecutorService;
    
    @Autowired
    private SendAlertTemplateTriggeredMailOperation sendAlertTemplateTriggeredMailOperation;
    
    @Override
    public void tenantEnable(TenantLifecycleRequest request)
        throws Exception
    {
        // Non-master tenants skip scheduling entirely.
        if (request.isMasterTenant())
        {
            // The localized text serves as both the task name and the schedule name.
            String name = Lang.get("monitoring.alerttemplate.email.task.name");
            // The schedule gets a fresh random UUID on each enable, repeats every 5 minutes, and
            // is marked silent; the lambda ignores its factory argument and only calls run().
            taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(), 
            Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 5, null).beSilent(), factory -> sendAlertTemplateTriggeredMailOperation.run());
        }
    }
}
