package com.company.product.services.security.user.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.web.CrossTenantAccessGuard;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.utils.ValidationUtils;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

/**
 * Method-level security checks for the {@code UserFacade} methods that mutate or read
 * user data.
 */
@Service("UserFacadeSecurityCheckService")
public class UserFacadeSecurityCheckService {

    @Autowired
    private LicensingService licensingService;

    @Autowired
    GenericResolver gr;

    /**
     * Predicate form of the check: a token that is not a UserAuthenticationToken is refused
     * outright. For user tokens, the manage permission and the tenant scope of every id must hold
     * before any per-user rule is tried.
     */
    public boolean allowEnableUser(Authentication authentication, Long... id) {
        if (!(authentication instanceof UserAuthenticationToken)) {
            return false;
        }
        UserAuthenticationToken token = (UserAuthenticationToken) authentication;

        boolean allowEnableUser = true;
        if (allowEnableUser) {
            if (!token.hasPermission("PERMISSION_MANAGE_USER_MANAGEMENT")) {
                return false;
            }
        }

        // Cross-tenant guard: mutations are only allowed against users inside the
        // current scope. assertUserInScope throws AccessDeniedException when any
        // of the supplied ids belongs to a different tenant; we convert that into
        // the boolean shape this predicate method must return.
        try {
            for (Long targetId : id) {
                assertUserInScope(targetId);
            }
        } catch (AccessDeniedException ade) {
            return false;
        }

        // The license shortcut runs after the scope loop, so an advanced-roles license never lets
        // a caller enable users of another tenant. With that license every in-scope id passes, and
        // so does an empty id list.
        if (licensingService.canDo(LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, true)) {
            return true;
        }
        // Without that license, a single user passes only in three cases: a non-admin with a
        // builtin role, a non-admin with an AD direct-connect role when the mothership call is
        // licensed, or the default guest holding the view-only role.
        if (id.length == 1) {
            try {
                User u = gr.get(User.class, id[0]);
                ValidationUtils.assertNotNull(u, "common.no.item");

                Role r = u.getRole() != null ? gr.reattach(u.getRole()) : null;
                if (r != null && r.getBuiltin() != null && r.getBuiltin() && !u.isAdminUser()) {
                    return true;
                }
                if (r != null && r.isActiveDirectConnect() && !u.isAdminUser()
                        && licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, false)) {
                    return true;
                }

                return User.DEFAULT_GUEST_USER_ID.equals(u.getId())
                        && (Role.VIEW_ONLY_ROLE.equals(u.getRole().getId()));
            } catch (Exception ex) {
                // Any failure during the lookup becomes false instead of propagating, including
                // the assertNotNull on a missing user.
                return false;
            }
        } else if (id.length > 1) {
            // With several ids, every loaded user must pass. One failure clears the flag, but the
            // loop still visits the rest. An empty result list returns true.
            List<User> listAccs = gr.get(User.class, id);
            boolean userListIsAllowedToEnable = true;
            for (User u : listAccs) {
                Role r = u.getRole() != null ? gr.reattach(u.getRole()) : null;
                // A user passes when it is not an admin, its role is absent or its builtin flag is
                // null or true, and the role is not AD direct-connect unless the mothership call
                // is licensed.
                if (!u.isAdminUser() && (r == null || r.getBuiltin() == null || r.getBuiltin())
                        && (r == null || !r.isActiveDirectConnect() || licensingService.canDo(
                        LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP,
                        false))) {
                    continue;
                }

                userListIsAllowedToEnable = false;
            }
            return userListIsAllowedToEnable;
        }
        // Reached only with an empty id list and no advanced-roles license.
        return false;
    }

    /** The given id must be the current user. */
    public void assertSelf(Long id) {
        // A null id is denied before the current-user test runs.
        if (id == null || !AuthenticationService.isCurrentUser(id)) {
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }
    }

    /**
     * Allow the current user to act on their own account; any other id requires
     * {@code PERMISSION_MANAGE_USER_MANAGEMENT} and must be inside the enforced tenant scope.
     */
    public void assertSelfOrManaged(Long... ids) {
        // No ids means there is nothing to authorize, so the call returns without any check.
        if (ids == null || ids.length == 0) {
            return;
        }
        // Self ids are skipped one by one, so a mixed list still needs the permission and the
        // scope for every other id. A null anywhere denies the whole call.
        for (Long id : ids) {
            if (id == null) {
                throw new AccessDeniedException(Lang.get("common.access.is.denied"));
            }
            // If the target IS the current user, no elevated permission is required.
            if (AuthenticationService.isCurrentUser(id)) {
                continue;
            }

            // Otherwise the current user must hold the manage-others permission...
            assertHasUserManagementPermission();

            // ...AND the target must be inside the enforced scope.
            assertUserInScope(id);
        }
    }

    /**
     * Authorize a read of {@code targetUserId}. A user may read their own account;
     * reading someone else's requires {@code PERMISSION_VIEW_USER_MANAGEMENT} and
     * targets outside the enforced tenant scope are rejected.
     */
    public void assertReadable(Long targetUserId) {
        if (targetUserId == null) {
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }
        if (!AuthenticationService.isCurrentUser(targetUserId)) {
            // Reading needs only the view permission, which is a weaker requirement than the
            // manage permission used by the mutating checks.
            assertHasPermission("PERMISSION_VIEW_USER_MANAGEMENT");
            assertUserInScope(targetUserId);
        }
    }

    /**
     * Pure user-in-scope check: without an enforced scope (master user) any id is
     * allowed. Otherwise, throws if the id points at a user whose tenant does not
     * match the current scope, or at no user at all.
     */
    public void assertInScope(Long id) {
        if (id == null) {
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }
        assertUserInScope(id);
    }

    /**
     * Tenant-UUID scope guard for tenant-scoped operations. A caller without an
     * enforced tenant scope may target any tenant; every other caller may only
     * operate on its own tenant.
     *
     * @param targetTenantUuid the tenant the operation targets
     * @throws AccessDeniedException if the caller's enforced scope differs from the target tenant
     */
    public void assertTenantInScope(String targetTenantUuid) {
        final String scope = CrossTenantAccessGuard.enforcedTenantScope();
        if (scope == null) {
            return; // master-tenant caller: unrestricted
        }
        // With an enforced scope, a null target never matches, because equals on null is false.
        if (!scope.equals(targetTenantUuid)) {
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }
    }

    /**
     * Check that {@code targetUserId} belongs to the given tenant. A master tenant
     * ({@code null} or {@code "0"}) matches only users without a tenant.
     *
     * @throws AccessDeniedException if the user is missing or in another tenant
     */
    public void assertInTenant(Long targetUserId, String callerTenantUuid) {
        if (targetUserId == null) {
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }
        final String targetTenantUuid = resolveUserTenantUuid(targetUserId);
        // Example: caller "0" with a target in tenant "t1" fails. Caller "t1" with a master-tenant
        // target also fails, since that target's UUID is null. A missing user fails earlier,
        // inside resolveUserTenantUuid.
        final boolean sameTenant = isMasterTenant(callerTenantUuid)
                ? targetTenantUuid == null
                : callerTenantUuid.equals(targetTenantUuid);

        if (!sameTenant) {
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }
    }

    /**
     * Applicability check on a role that is to be assigned to a user of
     * {@code targetTenantUuid}: a {@code TENANT_TYPE.ALL} role works anywhere,
     * a {@code MASTER} role only for a master-tenant target, and any other role
     * only for a target in the role's own tenant. Unknown roles are refused.
     *
     * @throws AccessDeniedException if the role does not exist or its tenant type rules out the target
     */
    public void assertRoleApplicable(Long rolePK, String targetTenantUuid) {
        if (rolePK == null) {
            return; // no role being changed; nothing to check here
        }

        // The role is read under master privilege, so the caller's scope does not narrow the
        // lookup. A null result therefore means the pk has no role.
        final String[] info = readAsMaster(new Supplier<String[]>() {
            @Override
            public String[] get() {
                Role role = gr.get(Role.class, rolePK);
                if (role == null) {
                    return null;
                }
                final Tenant tenant = role.getTenant();
                return new String[]{
                        // compared as strings against Role.TENANT_TYPE constants
                        String.valueOf(role.getTenantType()),
                        tenant != null ? tenant.getUuid() : null
                };
            }
        });

        if (info == null) {
            // Unknown role pk.
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }

        final String roleTenantType = info[0];
        final String roleTenantUuid = info[1];

        // If getTenantType returns null, String.valueOf yields "null". That matches neither ALL
        // nor MASTER, so the role falls through to the tenant-role rules.
        if (String.valueOf(Role.TENANT_TYPE.ALL).equals(roleTenantType)) {
            return; // ALL applies everywhere
        }

        final boolean targetIsMaster = isMasterTenant(targetTenantUuid);
        // MASTER role -> only matches master-tenant target.
        if (String.valueOf(Role.TENANT_TYPE.MASTER).equals(roleTenantType)) {
            if (!targetIsMaster) {
                throw new AccessDeniedException(Lang.get("common.access.is.denied"));
            }
            return;
        }

        // TENANT role -> applicable only when scope matches.
        if (targetIsMaster) {
            // Non-ALL role can't be applied to a master-tenant target.
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }
        // A tenant role without a tenant has a null UUID. That never equals a non-master target,
        // so such a role is refused.
        if (!Objects.equals(roleTenantUuid, targetTenantUuid)) {
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }
    }

    /**
     * Tenant UUID this user belongs to, resolved under master privilege so the
     * caller's own scope cannot hide the answer.
     *
     * @return the tenant UUID, or {@code null} for a master-tenant user
     * @throws AccessDeniedException if the user does not exist
     */
    public String resolveUserTenantUuid(Long targetUserId) {
        // The one-element array separates a missing user (null array, denied) from a master-tenant
        // user (array holding null).
        final String[] result = readAsMaster(new Supplier<String[]>() {
            @Override
            public String[] get() {
                User u = gr.get(User.class, targetUserId);
                if (u == null) {
                    return null;
                }
                Tenant tenant = u.getTenant();
                return new String[]{
                        tenant != null ? tenant.getUuid() : null
                };
            }
        });
        if (result == null) {
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }
        return result[0];
    }

    /** Master-tenant markers used by this class: a {@code null} or {@code "0"} tenant UUID. */
    private static boolean isMasterTenant(String tenantUuid) {
        return tenantUuid == null || "0".equals(tenantUuid);
    }

    /* ---- shared implementation ---- */

    /**
     * Cross-tenant guard for operations that act on a target user id.
     * Looks up the target user's tenant under master privilege
     * (so a cross-tenant id cannot be hidden behind the caller's session filter),
     * then compares to {@link CrossTenantAccessGuard#enforcedTenantScope()}.
     *
     * <ul>
     *   <li>Enforced scope null (master user) — allow any id.</li>
     *   <li>Enforced scope equals the target user's tenant — allow.</li>
     *   <li>Otherwise, including a non-existent user — {@link AccessDeniedException}.</li>
     * </ul>
     */
    private void assertUserInScope(Long targetUserId) {
        final String enforcedScope = CrossTenantAccessGuard.enforcedTenantScope();
        if (enforcedScope == null) {
            return; // master-tenant caller
        }

        // A missing user throws from resolveUserTenantUuid. A master-tenant user yields null,
        // which never equals the non-null scope here.
        String targetTenantUuid = resolveUserTenantUuid(targetUserId);
        if (!enforcedScope.equals(targetTenantUuid)) {
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }
    }

    /**
     * Requires {@code PERMISSION_MANAGE_USER_MANAGEMENT} on the current session.
     * Unlike {@link #allowEnableUser} no scope check is done here — callers
     * that need both layers chain it with a scope assertion.
     */
    private void assertHasUserManagementPermission() {
        assertHasPermission("PERMISSION_MANAGE_USER_MANAGEMENT");
    }

    private void assertHasPermission(String permission) {
        Authentication authentication = AuthenticationInfoService.getCurrentAuth();
        if (!(authentication instanceof UserAuthenticationToken)
                || !((UserAuthenticationToken) authentication).hasPermission(permission)) {
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }
    }

    /**
     * The supplier runs inside gr.readAndReturnInNew, wrapped in a master run-as, so the caller's
     * tenant scope does not filter what it reads. The unchecked cast only relabels whatever object
     * the supplier returns.
     */
    private <T> T readAsMaster(final Supplier<T> reader) {
        return new RunAsClosure() {
            @Override
            public <R> R execute() throws Exception {
                return gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <V> V execute() {
                        return (V) reader.get();
                    }
                });
            }
        }.runAsMasterNoException();
    }
}
