/*
 * Spring service for reading, checking and changing roles. Every public method runs as the master
 * tenant and wraps any Throwable in RoleServiceException. Reads and counts go through
 * GenericResolver. Writes go to ManageRoleOperation, but create and update first check for a name
 * clash with isRoleNameExistedBefore, and deleteRole moves a role's users and AD groups to a new
 * role before removing it. createFilter holds the tenant-type rules that both getReferenceToRole
 * and getRolesByTenant use to count or list roles.
 */
package com.company.product.services.security.role.core;

import com.company.product.api.constants.ApiConstants.TENANT_TYPE;
import com.company.product.api.services.userrole.role.dto.RoleDetailDto;
import com.company.product.api.services.userrole.role.dto.RoleInfoForActionDto;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.call.CloneRoleRequest;
import com.company.product.services.security.role.core.call.CreateRoleRequest;
import com.company.product.services.security.role.core.call.DeleteRoleRequest;
import com.company.product.services.security.role.core.call.UpdateRoleRequest;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.role.core.operation.ManageRoleOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.company.product.services.core.dao.FilterCriterion.TYPE.AND;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.EQ;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.NEQ;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.NIN;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.OR;
import static com.company.product.services.i18n.Lang.get;
import static com.company.product.services.multitenancy.core.MultitenancyInfoService.isMasterTenant;
import static com.company.product.services.multitenancy.core.web.CrossTenantAccessGuard.enforcedTenantScope;
import static com.company.product.services.security.role.core.model.Role.BACKUP_OPERATOR_ROLE;
import static com.company.product.services.security.role.core.model.Role.RECOVERY_OPERATOR_ROLE;
import static com.company.product.services.security.role.core.model.Role.SELF_SERVICE_ADMIN_ROLE_ID;
import static com.company.product.services.security.role.core.model.Role.SELF_SERVICE_USER_ROLE_ID;
import static java.lang.Boolean.TRUE;

@Service
public class RoleService {
    /**
     * Resolver used for every lookup, list, count and reattach in this service.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Performs the actual role writes: create, update, clone, reassign and delete.
     */
    @Autowired
    private ManageRoleOperation manageRoleOperation;

    /**
     * Loads the role by id and hands whatever gr.get returns straight to the caller's mapper. A
     * failure in either the lookup or the mapper comes back as RoleServiceException.
     */
    @RunAsMasterTenant
    public <T> T getRoleInfo(Long id, Function<Role, T> function) throws RoleServiceException {
        try {
            final Role role = gr.get(Role.class, id);
            return function.apply(role);
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    @RunAsMasterTenant
    public <T> List<T> getRolesByType(Role.TYPE type, Function<Role, T> function) throws RoleServiceException {
        try {
            // A null restriction is passed, and the match is on the "type" attribute. Each
            // matching role is then mapped in list order.
            final List<Role> lists = gr.getMultipleByAttribute(Role.class, null, "type", type);
            return lists.stream().map((item) -> function.apply(item)).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    /**
     * Builds the detail DTO with the role's fields, its tenant, the counts of non-deleted users
     * and AD groups that reference it, and a multi-tenant flag for roles of type ALL.
     */
    @RunAsMasterTenant
    public RoleDetailDto getRole(Long id) throws RoleServiceException {
        try {
            final Role role = gr.get(Role.class, id);
            final RoleDetailDto dto = new RoleDetailDto()
                    .setId(role.getId())
                    .setName(role.getName())
                    .setTenantType(DtoHelperService.convertTo(TENANT_TYPE.class, role.getTenantType()))
                    .setDescription(role.getDescription())
                    .setAdministrator(TRUE.equals(role.getAdministrator()))
                    .setPermissions(role.getPermissions().toArray(new String[0]));

            if (role.getTenant() != null) {
                // The tenant's uuid and name are read from the object that reattach returns inside
                // the closure, not from the role's own tenant reference.
                final Tenant tenant = (Tenant) gr.readAndReturn(new ExecuteAndReturnClosure() {
                                                          @Override
                                                          public <T> T execute() throws Exception {
                                                              return (T) gr.reattach(role.getTenant());
                                                          }
                                                      }
                );
                dto.setTenantUuid(tenant.getUuid());
                dto.setTenantName(tenant.getName());
            } else {
                // A role with no tenant gets the uuid "0" only when its tenant type is MASTER. For
                // any other type with no tenant, the uuid stays unset.
                if (Role.TENANT_TYPE.MASTER == role.getTenantType()) {
                    dto.setTenantUuid("0");
                }
            }

            // The criteria are kept in a list so the same filter can be used again below, when the
            // full users are loaded.
            ArrayList<FilterCriterion> criteria = new ArrayList<>();
            criteria.add(FilterCriterion.create("state", FilterCriterion.TYPE.NEQ, User.STATE.DELETED));
            criteria.add(FilterCriterion.create("role", FilterCriterion.TYPE.EQ, role));
            dto.setNumberUsers(gr.getInstanceCount(User.class, Filter.create(criteria)));

            ArrayList<FilterCriterion> adGroupCriteria = new ArrayList<>();
            adGroupCriteria.add(FilterCriterion.create("state", FilterCriterion.TYPE.NEQ, ADGroup.STATE.DELETED));
            adGroupCriteria.add(FilterCriterion.create("role", FilterCriterion.TYPE.EQ, role));
            dto.setNumberADGroups(gr.getInstanceCount(ADGroup.class, Filter.create(adGroupCriteria)));

            // The lists are only loaded when either count is above one. For example, one user plus
            // one AD group gives counts of 1 and 1, so the flag is never set, even if the two
            // belong to different tenants.
            if ((dto.getNumberUsers() > 1 || dto.getNumberADGroups() > 1) && Role.TENANT_TYPE.ALL == role.getTenantType()) {
                List<User> users = gr.getList(User.class, Filter.create(criteria)).getList();
                List<ADGroup> adGroups = gr.getList(ADGroup.class, Filter.create(adGroupCriteria)).getList();

                // User and AD group tenants are merged into one list, and null tenants are kept.
                // fromDifferentTenants counts a null tenant as "0".
                List<Tenant> tenants = users.stream().map(User::getTenant).collect(Collectors.toList());
                tenants.addAll(adGroups.stream().map(ADGroup::getTenant).collect(Collectors.toList()));
                dto.setHasReferenceFromMultiTenants(fromDifferentTenants(tenants));
            }

            return dto;
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    /**
     * Reports whether another role already uses this name, compared without regard to case. A null
     * id means a new role, and a non-null id means the role with that id is being renamed.
     */
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public boolean isRoleNameExistedBefore(Long id, String name, String tenantUuid) throws RoleServiceException {
        try {
            final Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
            List<Role> roles = gr.getMultipleByAttribute(Role.class, Restriction.ignoreCaseEq(), "name", name);
            // No role with this name exists at all, so there can be no clash.
            if (roles.size() == 0)
                return false;

            if (tenant != null) {
                // When the uuid resolves to a tenant, only that tenant's roles can clash. When it
                // does not resolve, every role with the name is still considered.
                roles = roles.stream().filter(role -> tenant.equals(role.getTenant())).collect(Collectors.toList());
            }

            // Single tenant setup, or a normal tenant in a multitenant setup
            if (!MultitenancyInfoService.isMultitenancyModeEnabled() || (tenant != null && !isMasterTenant(tenantUuid))) {
                // On create, any remaining match is a clash. On update, only a match with a
                // different id is a clash, so a role that keeps its own name passes.
                return (id == null) ? roles.size() > 0 : roles.stream().anyMatch(role -> !role.getId().equals(id));
            }

            // Master tenant or no tenant in a multitenant setup
            if (id != null) {
                // The role being updated is dropped so it cannot clash with itself.
                roles = roles.stream().filter(role -> !role.getId().equals(id)).collect(Collectors.toList());
            }

            // With no tenant uuid, only an ALL role clashes; with a uuid, only a MASTER role
            // clashes. For example, creating "ops" with a null uuid while only a MASTER role "OPS"
            // exists returns false.
            return roles.stream().anyMatch(role ->
                tenantUuid == null ?
                    Role.TENANT_TYPE.ALL == role.getTenantType() :
                    Role.TENANT_TYPE.MASTER == role.getTenantType()
            );
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    /**
     * Checks the name, then creates the role and returns the new id, and the transaction rolls
     * back on any Throwable. The name-in-use exception is thrown inside the try, so the catch
     * wraps it again.
     */
    @RunAsMasterTenant
    @Transactional(rollbackFor = {Throwable.class})
    public Long create(CreateRoleRequest request) throws RoleServiceException {
        try {
            if (isRoleNameExistedBefore(null, request.getName(), request.getTenantUuid()))
                throw new RoleServiceException(get("services.role.name.has.been.used"));

            return manageRoleOperation.createRole(request);
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    /**
     * Passes the request id so that the role's own current name is not treated as a clash.
     */
    @RunAsMasterTenant
    @Transactional(rollbackFor = {Throwable.class})
    public void update(UpdateRoleRequest request) throws RoleServiceException {
        try {
            if (isRoleNameExistedBefore(request.getId(), request.getName(), request.getTenantUuid()))
                throw new RoleServiceException(get("services.role.name.has.been.used"));

            manageRoleOperation.updateRole(request);
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    /**
     * Clones the role without checking the name first, unlike create and update.
     */
    @RunAsMasterTenant
    @Transactional(rollbackFor = {Throwable.class})
    public void cloneRole(CloneRoleRequest request) throws RoleServiceException{
        try {
            manageRoleOperation.cloneRole(request);
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    /**
     * Counts the non-deleted users and AD groups that hold the role, limited to the caller's
     * enforced tenant when there is one. Also counts the roles visible for the given tenant type.
     */
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public RoleInfoForActionDto getReferenceToRole(Long roleId, String tenantUuid, TENANT_TYPE tenantType) throws RoleServiceException {
        try {
            // Restrict the counted users and AD groups to the caller's tenant scope, if one is enforced
            final String callerScope = enforcedTenantScope();

            // The parts for each filter are joined with AND under a single criterion. The tenant
            // part is added to the lists before they are turned into arrays.
            FilterCriterion userFilterCriterion = new FilterCriterion().setType(AND);
            List<FilterCriterion> userParts = new ArrayList<>(List.of(
                    FilterCriterion.create("role.id", EQ, roleId),
                    FilterCriterion.create("state", NEQ, User.STATE.DELETED)));
            FilterCriterion adGroupFilterCriterion = new FilterCriterion().setType(AND);
            List<FilterCriterion> adGroupParts = new ArrayList<>(List.of(
                    FilterCriterion.create("role.id", EQ, roleId),
                    FilterCriterion.create("state", NEQ, ADGroup.STATE.DELETED)));
            if (callerScope != null) {
                final Tenant callerTenant = gr.getByUuid(Tenant.class, callerScope);
                // The enforced scope must resolve to a tenant. If it does not, access is denied,
                // and the catch reports that as RoleServiceException.
                if (callerTenant == null) throw new AccessDeniedException(get("common.access.is.denied"));
                userParts.add(FilterCriterion.create("tenant", EQ, callerTenant));
                adGroupParts.add(FilterCriterion.create("tenant", EQ, callerTenant));
            }
            userFilterCriterion.setCriteria(userParts.toArray(new FilterCriterion[0]));
            adGroupFilterCriterion.setCriteria(adGroupParts.toArray(new FilterCriterion[0]));

            ArrayList<FilterCriterion> userCri = new ArrayList<>();
            userCri.add(userFilterCriterion);
            ArrayList<FilterCriterion> groupCri = new ArrayList<>();
            groupCri.add(adGroupFilterCriterion);

            RoleInfoForActionDto roleInfoForActionDto = new RoleInfoForActionDto()
                    .setNumberUsers(gr.getInstanceCount(User.class, Filter.create(userCri)))
                    .setNumberADGroups(gr.getInstanceCount(ADGroup.class, Filter.create(groupCri)));

            // With no tenant type, every role is counted without a filter.
            if (tenantType == null) roleInfoForActionDto.setNumberRolesInTenant(gr.getInstanceCount(Role.class));
            else {
                ArrayList<FilterCriterion> criteria = new ArrayList<>();
                // The tenant is resolved from tenantUuid. That tenant only matters in the NORMAL
                // case of createFilter.
                criteria.add(createFilter(gr.getByUuid(Tenant.class, tenantUuid), tenantType));
                roleInfoForActionDto.setNumberRolesInTenant(gr.getInstanceCount(Role.class, Filter.create(criteria)));
            }
            return roleInfoForActionDto;
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    /**
     * Lists the roles that can be chosen for a tenant. The list is filtered by tenant type,
     * license state, and optionally some built-in roles, and remote-tenant roles are left out for
     * tenants that are not remote.
     */
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public List<Role> getRolesByTenant(String tenantUuid, TENANT_TYPE tenantType, boolean ignoreSomeBuiltinRole) throws RoleServiceException{
        try {
            // A null tenant type returns every role, and none of the filters below are applied.
            if (tenantType == null) return gr.getAll(Role.class);

            ArrayList<FilterCriterion> criteria = new ArrayList<>();
            criteria.add(createFilter(gr.getByUuid(Tenant.class, tenantUuid), tenantType));
            // Roles disabled by an unsupported license are excluded
            criteria.add(FilterCriterion.create("isDisabledByUnsupportedLicense", NEQ, true));

            if (ignoreSomeBuiltinRole) {
                // A role passes if its id is not one of the four listed ids or it is not built-in.
                // So only the built-in roles with those ids are hidden.
                criteria.add(new FilterCriterion().setType(OR).setCriteria(
                        FilterCriterion.create("id", NIN, Arrays.asList(BACKUP_OPERATOR_ROLE, RECOVERY_OPERATOR_ROLE, SELF_SERVICE_ADMIN_ROLE_ID, SELF_SERVICE_USER_ROLE_ID)),
                        FilterCriterion.create("isBuiltin", NEQ, TRUE)
                ));
            }

            // Roles of type REMOTE_TENANT are only kept when the given tenant is itself remote.
            if (!MultitenancyInfoService.isRemoteTenant(tenantUuid)) {
                criteria.add(FilterCriterion.create("type", NEQ, Role.TYPE.REMOTE_TENANT));
            }

            return gr.getList(Role.class, Filter.create(criteria)).getList();
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    /**
     * Users and AD groups are moved to the new role before the old role is deleted. All three
     * steps share one transaction, so a failure in any of them rolls back the others.
     */
    @RunAsMasterTenant
    @Transactional(rollbackFor = {Throwable.class})
    public void deleteRole(DeleteRoleRequest request) throws RoleServiceException{
        try {
            manageRoleOperation.assignNewRoleForUsers(request.getOldRoleId(), request.getNewRoleId());
            manageRoleOperation.assignNewRoleForADGroups(request.getOldRoleId(), request.getNewRoleId());
            manageRoleOperation.deleteRole(request.getOldRoleId());
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    /**
     * Moves users and AD groups from the old role to the new one, in a single transaction, without
     * deleting the old role.
     */
    @RunAsMasterTenant
    @Transactional(rollbackFor = {Throwable.class})
    public void changeNewRoleForUsers(Long oldRoleId, Long newRoleId) throws RoleServiceException {
        try {
            manageRoleOperation.assignNewRoleForUsers(oldRoleId, newRoleId);
            manageRoleOperation.assignNewRoleForADGroups(oldRoleId, newRoleId);
        } catch (Throwable t) {
            throw new RoleServiceException(t);
        }
    }

    /**
     * For ALL, the filter keeps only roles of type ALL. For MASTER, it keeps every role except
     * NORMAL ones. For NORMAL, it keeps ALL roles plus roles owned by the given tenant. A null
     * tenantType throws NullPointerException from the switch, which is why both callers check for
     * null first.
     */
    private FilterCriterion createFilter(Tenant tenant, TENANT_TYPE tenantType) {
        switch (tenantType) {
            case ALL:
                return FilterCriterion.create("tenantType", EQ, Role.TENANT_TYPE.ALL);
            case MASTER:
                return FilterCriterion.create("tenantType", NEQ, Role.TENANT_TYPE.NORMAL);
            case NORMAL:
                return new FilterCriterion().setType(OR).setCriteria(
                        FilterCriterion.create("tenantType", EQ, Role.TENANT_TYPE.ALL),
                        FilterCriterion.create("tenant", EQ, tenant)
                );
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Check if users / user groups come from the same tenant
     */
    private boolean fromDifferentTenants(List<Tenant> tenants) {
        // Capacity 2 is enough, because the loop stops once two distinct uuids are seen.
        Set<String> tenantUuids = new HashSet<>(2);
        for (Tenant tenant : tenants) {
            // Two distinct tenants already settle the answer, so the rest of the list is skipped.
            if (tenantUuids.size() > 1) break;

            if (tenant != null) {
                // Each tenant is reattached before its uuid is read.
                tenantUuids.add(gr.reattach(tenant).getUuid());
            } else {
                // A missing tenant counts as "0", the same marker getRole sets for master roles
                // that have no tenant.
                tenantUuids.add("0");
            }
        }

        // For example, tenants [A, A, null] give the set {A, "0"} of size 2, so the result is
        // true.
        return tenantUuids.size() > 1;
    }
}
