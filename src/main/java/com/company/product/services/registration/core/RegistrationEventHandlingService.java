package com.company.product.services.registration.core;

import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Registration side of the master tenant's lifecycle. At enable, whether the first account is
 * registered is settled (and kept in the settings); then, every hour, the CRM bundle whose second
 * send was scheduled a day after the first goes out once it is due, even when nobody opens the
 * product's pages.
 */
@Service
public class RegistrationEventHandlingService implements TenantLifecycleAware {

    private static final String SCHEDULE_UUID = "8A9E9EF1A1C04B7E9D3F5C2B6E7D0091";

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private RegistrationService registrationService;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (!request.isMasterTenant()) {
            return;
        }
        new RunAsClosureNoReturn() {
            @Override
            public void execute() {
                registrationService.isRegisterAccountCompleted();
            }
        }.runAsMasterSystemNoException();

        String name = Lang.get("services.registration.task.crm.scheduled");
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(SCHEDULE_UUID, name, ScheduleConstants.EveryType.HOUR, 1, null).beSilent(),
                (TaskClosure) factory -> sendScheduledCrmBundle());
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            taskExecutorService.removeTask(SCHEDULE_UUID);
        }
    }

    private void sendScheduledCrmBundle() {
        try {
            User user = authenticationService.getOldestMasterTenantUserWithEmail();
            if (registrationService.isReadyToSendCrmBundle(user, true)) {
                registrationService.createAndSendCrmBundle(user, true);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
