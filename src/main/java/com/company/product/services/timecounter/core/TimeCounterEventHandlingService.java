package com.company.product.services.timecounter.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Checks the system clock every minute once the master tenant is enabled; the clock is the same
 * for all tenants.
 */
@Service
public class TimeCounterEventHandlingService implements TenantLifecycleAware {

    private static final int CHECK_RATE_IN_MINUTES = 1;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private TimeCounterService timeCounterService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (!request.isMasterTenant()) {
            return;
        }
        final String scheduleName = Lang.get("services.timecounter.check.schedule.name");
        taskExecutorService.queueUnique(scheduleName,
                BasicAccountInfo.createSystem(request.getTid()),
                Schedule.createPeriodical(scheduleName, ScheduleConstants.EveryType.MINUTE, CHECK_RATE_IN_MINUTES).beSilent(),
                (TaskClosure) factory -> timeCounterService.check());
    }
}
