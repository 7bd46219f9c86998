package com.company.product.services.transporter.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Watches whether the transporters can be reached. While the master tenant is enabled, every
 * {@value #CHECK_RATE_IN_MINUTES} minutes each settled transporter of every enabled tenant is
 * probed: one that stops answering is marked inaccessible; one that answers again after being
 * inaccessible is discovered again, which brings back its state, version and capabilities.
 * Transporters being created, edited, deployed, refreshed or removed are left to that operation.
 */
@Service
public class TransporterAccessMonitorService implements TenantLifecycleAware {

    static final int CHECK_RATE_IN_MINUTES = 5;

    private static final String SCHEDULE_UUID = "8A9E9EF1A1C04B7E9D3F5C2B6E7D0071";

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (!request.isMasterTenant()) {
            return;
        }
        String name = Lang.get("services.transporter.task.access.monitor");
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(SCHEDULE_UUID, name, ScheduleConstants.EveryType.MINUTE, CHECK_RATE_IN_MINUTES, null).beSilent(),
                (TaskClosure) factory -> checkEnabledTenants());
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            taskExecutorService.removeTask(SCHEDULE_UUID);
        }
    }

    private void checkEnabledTenants() {
        for (String tid : multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()) {
            if (!MultitenancyInfoService.isEnabled(tid)) {
                continue;
            }
            new RunAsClosureNoReturn() {
                @Override
                public void execute() {
                    for (TransporterHost th : transporterService.getAllTransporters()) {
                        check(th);
                    }
                }
            }.runAsSystemNoException(tid);
        }
    }

    private void check(TransporterHost th) {
        try {
            StateInfo stateInfo = th.getStateInfo();
            if (stateInfo == null || stateInfo.getChangeStatus().hasChanges() || stateInfo.getStatus() != StateInfo.STATUS.NONE
                    || transporterService.isPoweringOff(th)) {
                return;
            }

            boolean alive = transporterHostService.checkTransporterAlive(th);
            if (!alive && !th.getState().isInaccessible()) {
                alerter.l7warn(Options.prefixedBy(th), "services.transporter.access.lost", th.getName(), th.getHost());
                transporterHostService.setState(th, Stateful.STATE.INACCESSIBLE);
            } else if (alive && th.getState().isInaccessible()) {
                alerter.l7info(Options.prefixedBy(th), "services.transporter.access.restored", th.getName(), th.getHost());
                DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest().setTransporterHost(th);
                discoverRequest.setAsync(false);
                discoverRequest.setSilent(true);
                discoverRequest.setSkipOnLockFail(true);
                transporterService.discover(discoverRequest);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
