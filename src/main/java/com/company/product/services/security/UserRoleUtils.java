package com.company.product.services.security;

import com.company.product.api.services.userrole.role.dto.RoleBasicInfoDto;
import com.company.product.services.authentication.core.ldap.dto.LdapUserAccount;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.utils.DatetimeUtils;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.joda.time.DateTime;

/**
 * Helpers shared by the user, role and AD group services.
 */
public final class UserRoleUtils {

    private UserRoleUtils() {
    }

    /**
     * The role name as the master tenant shows it: a role of a single tenant carries the tenant's
     * name, so that equal names of different tenants can be told apart. Elsewhere the plain name.
     */
    public static String getRoleName(String roleName, boolean masterTenant, Role.TENANT_TYPE tenantType, String tenantName) {
        if (masterTenant && Role.TENANT_TYPE.NORMAL == tenantType && tenantName != null && !tenantName.isEmpty()) {
            return roleName + " (" + tenantName + ")";
        }
        return roleName;
    }

    /**
     * Orders the parent groups so that the top of the hierarchy comes first: a parent that is no
     * child of another group comes before one that still is (names compared ignoring case).
     */
    public static void sortAdGroupByLevel(List<String> parents, Set<String> children) {
        Set<String> lowerChildren = children.stream().filter(c -> c != null).map(String::toLowerCase).collect(Collectors.toSet());
        parents.sort((a, b) -> Boolean.compare(isChild(a, lowerChildren), isChild(b, lowerChildren)));
    }

    private static boolean isChild(String group, Set<String> lowerChildren) {
        return group != null && lowerChildren.contains(group.toLowerCase());
    }

    /**
     * A group has not been added before while no role and no tenant were given to it.
     */
    public static boolean isGroupNotAddedBefore(ADGroup group) {
        return group.getRole() == null && group.getTenant() == null;
    }

    /**
     * Marks the users deleted; inActiveDomain tells whether they are still taken for members of an
     * active domain.
     */
    public static void markDeletedUsers(Collection<User> users, boolean inActiveDomain) {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        for (User user : users) {
            user.setState(User.STATE.DELETED)
                    .setDeleted(true)
                    .setIsInActiveDomain(inActiveDomain)
                    .setUpdated(now);
        }
    }

    /**
     * Marks the groups deleted; their parent links go with them. touchUpdated also stamps the time
     * of the change.
     */
    public static void markDeletedForADGroups(Collection<ADGroup> groups, boolean touchUpdated) {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        for (ADGroup group : groups) {
            group.setState(ADGroup.STATE.DELETED).setParent(null);
            if (touchUpdated) {
                group.setUpdated(now);
            }
        }
    }

    /**
     * A new enabled Active Directory user for a directory account. It has no password of its own
     * (it logs in through the directory) and no role until a group gives it one.
     */
    public static User createADUser(LdapUserAccount account) {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        return new User(RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom()))
                .setLogin(account.getLoginName())
                .setFullName(account.getDisplayName())
                .setEmail(account.getEmail())
                .setSid(account.getSid())
                .setType(User.TYPE.ACTIVE_DIRECTORY)
                .setState(User.STATE.ENABLED)
                .setDeleted(false)
                .setIsInActiveDomain(true)
                .setFirstLogin(false)
                .setLoggedInCount(0)
                .setAdded(now)
                .setUpdated(now)
                .setTwoFaInfo(new TwoFaInfo().setEnabled(false));
    }

    /**
     * Tells apart the roles of a list that share a name (ignoring case): in the master tenant a
     * role of a single tenant gets that tenant's name, as getRoleName gives it. The tenant stands
     * for the roles that name no tenant of their own.
     */
    public static void processSameRoleName(List<RoleBasicInfoDto> roles, Tenant tenant, boolean masterTenant) {
        Map<String, Long> counts = roles.stream()
                .filter(r -> r.getName() != null)
                .collect(Collectors.groupingBy(r -> r.getName().toLowerCase(), Collectors.counting()));
        for (RoleBasicInfoDto role : roles) {
            if (role.getName() == null || counts.getOrDefault(role.getName().toLowerCase(), 0L) < 2) {
                continue;
            }
            String tenantName = role.getTenantName() != null ? role.getTenantName()
                    : tenant != null && (role.getTenantUuid() == null || role.getTenantUuid().equals(tenant.getUuid())) ? tenant.getName() : null;
            Role.TENANT_TYPE tenantType = role.getTenantType() == null ? null : Role.TENANT_TYPE.valueOf(role.getTenantType().name());
            role.setName(getRoleName(role.getName(), masterTenant, tenantType, tenantName));
        }
    }
}
