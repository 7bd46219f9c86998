package com.company.product.services.bandwidth.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Puts the scheduled bandwidth throttling rules in and out of force. While the master tenant is
 * enabled, every minute each enabled rule with a schedule of every enabled tenant becomes ACTIVE
 * inside its schedule and WAITING_ON_SCHEDULE outside it; rules without a schedule and disabled
 * rules are left as they are. A tenant is brought up to date at once when it is enabled.
 */
@Service
public class BandwidthThrottlingEventHandlingService implements TenantLifecycleAware {

    private static final String SCHEDULE_UUID = "8A9E9EF1A1C04B7E9D3F5C2B6E7D0051";

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        updateRuleStates(request.getTid());

        if (request.isMasterTenant()) {
            String name = Lang.get("services.bandwidth.task.schedule.rules");
            taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(SCHEDULE_UUID, name, ScheduleConstants.EveryType.MINUTE, 1, null).beSilent(),
                    (TaskClosure) factory -> {
                        for (String tid : multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()) {
                            if (MultitenancyInfoService.isEnabled(tid)) {
                                updateRuleStates(tid);
                            }
                        }
                    });
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            taskExecutorService.removeTask(SCHEDULE_UUID);
        }
    }

    private void updateRuleStates(String tid) {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {
                gr.write(() -> {
                    for (BandwidthThrottlingRule rule : gr.getAll(BandwidthThrottlingRule.class)) {
                        if (rule.getState() == BandwidthThrottlingRule.STATE.DISABLED || rule.getSchedule() == null) {
                            continue;
                        }
                        Schedule schedule = rule.getSchedule();
                        if (schedule == null) {
                            continue;
                        }
                        BandwidthThrottlingRule.STATE state = ScheduleUtils.isOnSchedule(schedule)
                                ? BandwidthThrottlingRule.STATE.ACTIVE
                                : BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE;
                        if (rule.getState() != state) {
                            gr.save(rule.setState(state));
                            alerter.l7info("services.bandwidth.rule.state.changed", rule.getName(), state);
                        }
                    }
                });
            }
        }.runAsSystemNoException(tid);
    }
}
