package com.company.product.services.security.user.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Removes for good the users and Active Directory groups that were deleted. Deleting only marks
 * them (state DELETED), so that the sessions of the users can be logged out first; here, once the
 * master tenant is enabled and then every hour, the marked users of every enabled tenant and the
 * marked groups (kept in the master tenant) are removed when their deletion is at least
 * {@value #GRACE_MINUTES} minutes old. A row still referenced elsewhere stays marked and is tried
 * again later.
 */
@Service
public class RemoveDeleteUsersGroupsEventHandlingService implements TenantLifecycleAware {

    static final int GRACE_MINUTES = 10;

    private static final String SCHEDULE_UUID = "8A9E9EF1A1C04B7E9D3F5C2B6E7D0081";

    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (!request.isMasterTenant()) {
            return;
        }
        String name = Lang.get("services.users.task.remove.deleted");
        taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(SCHEDULE_UUID, name, ScheduleConstants.EveryType.HOUR, 1, null).beSilent(),
                (TaskClosure) factory -> removeDeleted());
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            taskExecutorService.removeTask(SCHEDULE_UUID);
        }
    }

    private void removeDeleted() {
        DateTime before = new DateTime().minusMinutes(GRACE_MINUTES);
        for (String tid : multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()) {
            if (!MultitenancyInfoService.isEnabled(tid)) {
                continue;
            }
            new RunAsClosureNoReturn() {
                @Override
                public void execute() throws Exception {
                    removeDeletedUsers(before);
                    if (MultitenancyInfoService.isMasterTenant(tid)) {
                        removeDeletedGroups(before);
                    }
                }
            }.runAsSystemNoException(tid);
        }
    }

    private void removeDeletedUsers(DateTime before) throws Exception {
        List<User> users = gr.getMultipleByAttribute(User.class, null, "state", User.STATE.DELETED);
        for (User user : users) {
            if (user.getUpdated() != null && user.getUpdated().isAfter(before)) {
                continue;
            }
            try {
                gr.writeInNew(() -> gr.remove(gr.reattach(user)));
                alerter.l7info("services.users.deleted.user.removed", user.getLogin());
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private void removeDeletedGroups(DateTime before) throws Exception {
        List<ADGroup> groups = gr.getMultipleByAttribute(ADGroup.class, null, "state", ADGroup.STATE.DELETED);
        for (ADGroup group : groups) {
            if (group.getUpdated() != null && group.getUpdated().isAfter(before)) {
                continue;
            }
            try {
                gr.writeInNew(() -> {
                    ADGroup attached = gr.reattach(group);
                    // Users that came in through the group keep their account without it
                    for (User user : gr.getMultipleByAttribute(User.class, null, "adGroup", attached)) {
                        gr.save(user.setAdGroup(null));
                    }
                    for (ADGroup child : gr.getMultipleByAttribute(ADGroup.class, null, "parent", attached)) {
                        gr.save(child.setParent(null));
                    }
                    gr.remove(attached);
                });
                alerter.l7info("services.users.deleted.group.removed", group.getName());
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }
}
