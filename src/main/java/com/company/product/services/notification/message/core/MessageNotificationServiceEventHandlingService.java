package com.company.product.services.notification.message.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.notification.message.core.operations.SendQueuedNotificationsOperation;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Works off the queue of email notifications while the master tenant is enabled: every minute
 * the queued notifications of all enabled tenants are sent (failed ones are retried at the pace
 * SendQueuedNotificationsOperation keeps) and the obsolete ones removed.
 */
@Service
public class MessageNotificationServiceEventHandlingService implements TenantLifecycleAware {

    private static final String SEND_QUEUED_SCHEDULE_UUID = "8A9E9EF1A1C04B7E9D3F5C2B6E7D0031";

    private static final int SEND_QUEUED_RATE_IN_MINUTES = 1;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private SendQueuedNotificationsOperation sendQueuedNotificationsOperation;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (!request.isMasterTenant()) {
            return;
        }

        String name = Lang.get("services.notification.task.send.queued");
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(SEND_QUEUED_SCHEDULE_UUID, name, ScheduleConstants.EveryType.MINUTE,
                        SEND_QUEUED_RATE_IN_MINUTES, null).beSilent(),
                (TaskClosure) factory -> sendQueuedNotificationsOperation.run());
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            taskExecutorService.removeTask(SEND_QUEUED_SCHEDULE_UUID);
        }
    }
}
