package com.company.product.services.security.user.core;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.user.core.call.DeleteUsersRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Users and roles side of the tenant lifecycle. The users of the master tenant that work in a
 * tenant (its administrators and the users of the Active Directory groups given to it) lose their
 * access with the tenant: when it is removed, they and its groups are deleted (their sessions are
 * logged out; RemoveDeleteUsersGroupsEventHandlingService removes them later).
 */
@Service
public class UsersRolesEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private UsersService usersService;

    @Autowired
    private TenantService tenantService;

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {
                Tenant tenant = tenantService.getTenantByUuid(request.getTid());
                if (tenant == null) {
                    return;
                }

                List<Long> userIds = new ArrayList<>();
                for (User user : gr.getMultipleByAttribute(User.class, null, "tenant", tenant)) {
                    if (user.getState() != User.STATE.DELETED) {
                        userIds.add(user.getId());
                    }
                }
                if (!userIds.isEmpty()) {
                    usersService.deleteUsers(new DeleteUsersRequest()
                            .setIds(userIds.toArray(new Long[0])));
                }

                gr.write(() -> {
                    for (ADGroup group : gr.getMultipleByAttribute(ADGroup.class, null, "tenant", tenant)) {
                        if (group.getState() != ADGroup.STATE.DELETED) {
                            gr.save(group.setState(ADGroup.STATE.DELETED).setUpdated(DatetimeUtils.getCurrentDatetime()));
                        }
                    }
                });

                alerter.l7info("services.users.tenant.removed.access", request.getName(), userIds.size());
            }
        }.runAsMasterSystemNoException();
    }
}
