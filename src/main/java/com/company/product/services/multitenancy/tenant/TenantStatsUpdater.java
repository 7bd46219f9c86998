package com.company.product.services.multitenancy.tenant;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventDao;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.tenant.model.StatsInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Keeps the alarm counters of the tenants (StatsInfo) current for the tenant list of the master
 * tenant. Inside counters are the undismissed error and warning alarms in the tenant itself;
 * outside counters are those the master tenant holds about the tenant. The counters are refreshed
 * every minute while the master tenant is enabled, and at once when a tenant is enabled.
 */
@Component
public class TenantStatsUpdater implements TenantLifecycleAware {

    private static final String SCHEDULE_UUID = "8A9E9EF1A1C04B7E9D3F5C2B6E7D0021";

    private static final int UPDATE_RATE_IN_MINUTES = 1;

    @Autowired
    @Qualifier("AlerterMt")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private EventDao eventDao;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }

        if (request.isMasterTenant()) {
            String name = Lang.get("services.mt.task.stats.update");
            taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(SCHEDULE_UUID, name, ScheduleConstants.EveryType.MINUTE,
                            UPDATE_RATE_IN_MINUTES, null).beSilent(),
                    (TaskClosure) factory -> updateAll());
        } else {
            updateTenant(request.getTid());
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            taskExecutorService.removeTask(SCHEDULE_UUID);
        }
    }

    private void updateAll() {
        try {
            for (Tenant tenant : tenantService.getAllTenant(false)) {
                updateTenant(tenant.getUuid());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void updateTenant(String tid) {
        try {
            Tenant tenant = tenantService.getTenantByUuid(tid);
            if (tenant == null || tenant.isRemoteTenant()) {
                return;
            }

            long[] inside = new long[]{0L, 0L};
            // A disabled tenant has no database to read from; its inside counters stay as last seen
            if (MultitenancyInfoService.isEnabled(tid)) {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        gr.read(() -> {
                            inside[0] = countAlarms(null, PlatformEventConstants.SEVERITY.ERROR);
                            inside[1] = countAlarms(null, PlatformEventConstants.SEVERITY.WARNING);
                        });
                        return null;
                    }
                }.runAsSystem(tid);
            }

            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    gr.write(() -> {
                        Tenant t = gr.reattach(tenant);
                        StatsInfo stats = t.getStatsInfo();
                        if (stats == null) {
                            return;
                        }
                        long outsideErrors = countAlarms(t.getId(), PlatformEventConstants.SEVERITY.ERROR);
                        long outsideWarnings = countAlarms(t.getId(), PlatformEventConstants.SEVERITY.WARNING);
                        if (!MultitenancyInfoService.isEnabled(tid)) {
                            inside[0] = stats.getInsideErrors() == null ? 0L : stats.getInsideErrors();
                            inside[1] = stats.getInsideWarnings() == null ? 0L : stats.getInsideWarnings();
                        }
                        if (Objects.equals(stats.getInsideErrors(), inside[0])
                                && Objects.equals(stats.getInsideWarnings(), inside[1])
                                && Objects.equals(stats.getOutsideErrors(), outsideErrors)
                                && Objects.equals(stats.getOutsideWarnings(), outsideWarnings)) {
                            return;
                        }
                        stats.setInsideErrors(inside[0])
                                .setInsideWarnings(inside[1])
                                .setOutsideErrors(outsideErrors)
                                .setOutsideWarnings(outsideWarnings)
                                .setUpdated(DatetimeUtils.getCurrentDatetime());
                        gr.save(stats);
                    });
                    return null;
                }
            }.runAsMasterSystem();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Undismissed alarms of the severity in the current tenant; with a tenant id, only those of the
     * multitenancy source about that tenant.
     */
    private long countAlarms(Long tenantId, PlatformEventConstants.SEVERITY severity) {
        return eventDao.findAlarms(null, null, tenantId, null, null, severity, true).stream()
                .filter(e -> tenantId == null || e.getSource() == EventConstants.SOURCE.MT)
                .count();
    }
}
