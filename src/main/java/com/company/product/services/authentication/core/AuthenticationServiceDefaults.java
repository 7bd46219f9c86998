package com.company.product.services.authentication.core;

import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Creates what a new database of the master tenant needs to be logged in to: the built-in roles, with the fixed ids that {@link Role}
 * names (1 to 7, in this order), and the built-in administrator "admin", which has no password until one is set. The built-in role
 * of the remote tenants' users comes after them, also in a database made before it existed.
 */
@Component("authenticationServiceDefaults")
public class AuthenticationServiceDefaults implements TenantLifecycleAware {

    static final String ADMIN_LOGIN = "admin";

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (!request.isMasterTenant() || request.isRemoteTenant()) {
            return;
        }
        gr.write(() -> {
            if (gr.getInstanceCount(Role.class) == 0) {
                createBuiltinRoles();
            }
            if (gr.getMultipleByAttribute(Role.class, null, "type", Role.TYPE.REMOTE_TENANT).isEmpty()) {
                createRole("Remote tenant", Role.TENANT_TYPE.NORMAL, false, "PERMISSION_USER"::equals).setType(Role.TYPE.REMOTE_TENANT);
            }
            if (gr.getMultipleByAttribute(User.class, null, "type", User.TYPE.ADMIN).isEmpty()) {
                createAdmin(gr.get(Role.class, 1L));
            }
        });
    }

    private void createBuiltinRoles() {
        Predicate<String> fullAccess = permission -> !permission.endsWith("__NO_ACCESS") && !permission.endsWith("__VIEW_ONLY");
        Predicate<String> viewOnly = permission -> permission.equals("PERMISSION_USER") || permission.startsWith("PERMISSION_VIEW_")
                || permission.startsWith("PERMISSION_ACCESS_") || permission.endsWith("__VIEW_ONLY");
        Predicate<String> backup = permission -> viewOnly.test(permission) || permission.contains("_BACKUP") && fullAccess.test(permission)
                || permission.startsWith("PERMISSION_RUN_");
        Predicate<String> recovery = permission -> viewOnly.test(permission) || permission.contains("RECOVERY") && fullAccess.test(permission);

        createRole("Administrator", Role.TENANT_TYPE.MASTER, true, fullAccess);
        createRole("Tenant administrator", Role.TENANT_TYPE.NORMAL, true, fullAccess);
        createRole("View only", Role.TENANT_TYPE.ALL, false, viewOnly);
        createRole("Backup operator", Role.TENANT_TYPE.ALL, false, backup);
        createRole("Recovery operator", Role.TENANT_TYPE.ALL, false, recovery);
        createRole("Self-service administrator", Role.TENANT_TYPE.NORMAL, true, fullAccess);
        createRole("Self-service user", Role.TENANT_TYPE.NORMAL, false, viewOnly);
        alerter.l7info("services.auth.defaults.roles.created");
    }

    private Role createRole(String name, Role.TENANT_TYPE tenantType, boolean administrator, Predicate<String> permissions) {
        Set<String> granted = AuthenticationConstants.defaultListPermissions.stream().filter(permissions)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        return gr.save(new Role()
                .setName(name)
                .setTenantType(tenantType)
                .setBuiltin(true)
                .setAdministrator(administrator)
                .setPermissions(granted));
    }

    private void createAdmin(Role administratorRole) {
        gr.save(new User(RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom()))
                .setLogin(ADMIN_LOGIN)
                .setType(User.TYPE.ADMIN)
                .setState(User.STATE.ENABLED)
                .setDeleted(false)
                .setFirstLogin(true)
                .setLoggedInCount(0)
                .setAdministrator(true)
                .setRole(administratorRole)
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setTwoFaInfo(new TwoFaInfo().setEnabled(false)));
        alerter.l7info("services.auth.defaults.admin.created", ADMIN_LOGIN);
    }
}
