package com.company.product.services.activity.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Activity side of the tenant lifecycle. When a tenant comes up after a restart, an import or an
 * update, the activities a crash left running are closed. While the master tenant is enabled, the
 * activities of every enabled tenant older than {@value #STORE_DAYS_SETTING} days are removed once
 * a day.
 */
@Service
public class ActivityEventHandlingService implements TenantLifecycleAware {

    static final String STORE_DAYS_SETTING = "system.activities.store.days";

    static final int DEFAULT_STORE_DAYS = 90;

    private static final String EXPIRY_SCHEDULE_UUID = "8A9E9EF1A1C04B7E9D3F5C2B6E7D0041";

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private ActivityService activityService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (request.isStartup() || request.isImport() || request.isProductUpdate()) {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    activityService.cleanCrashedRunningActivities(request.isImport());
                    return null;
                }
            }.runAsSystemNoException(request.getTid());
        }

        if (request.isMasterTenant()) {
            String name = Lang.get("services.activity.task.remove.expired");
            taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(EXPIRY_SCHEDULE_UUID, name, ScheduleConstants.EveryType.DAY, 1, null).beSilent(),
                    (TaskClosure) factory -> removeExpiredActivities());
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            taskExecutorService.removeTask(EXPIRY_SCHEDULE_UUID);
        }
    }

    private void removeExpiredActivities() {
        for (String tid : multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()) {
            if (!MultitenancyInfoService.isEnabled(tid)) {
                continue;
            }
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    int days = settingsService.getIntegerValue(STORE_DAYS_SETTING, DEFAULT_STORE_DAYS);
                    activityService.removeOlderThan(new DateTime().minusDays(days));
                    return null;
                }
            }.runAsSystemNoException(tid);
        }
    }
}
