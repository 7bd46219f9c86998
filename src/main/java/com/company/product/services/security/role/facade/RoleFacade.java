/*
 * Serves remote role-management calls. Each public method first runs tenant-scope checks from
 * TenantScopeCheckService, then calls RoleService, RoleDataMiningService or UsersService and maps
 * the returned domain objects to API DTOs. Several methods first take the tenant from
 * CrossTenantAccessGuard.enforcedTenantScope(), which overrides the tenant the client sent. Most
 * scope checks run before the try block, so their exceptions propagate as they are. Anything
 * thrown inside the try is wrapped in RoleManagementException. Lists built from RoleService are
 * sorted by name and, in multitenancy mode, passed through UserRoleUtils.processSameRoleName with
 * the tenant loaded by uuid.
 */
package com.company.product.services.security.role.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.userrole.role.RoleManagement;
import com.company.product.api.services.userrole.role.RoleManagementException;
import com.company.product.api.services.userrole.role.call.RoleListFilterRequest;
import com.company.product.api.services.userrole.role.call.RoleListRequest;
import com.company.product.api.services.userrole.role.dto.RoleBasicInfoDto;
import com.company.product.api.services.userrole.role.dto.RoleDetailDto;
import com.company.product.api.services.userrole.role.dto.RoleDto;
import com.company.product.api.services.userrole.role.dto.RoleInfoForActionDto;
import com.company.product.api.services.userrole.role.dto.RolePermissionDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.TenantScopeCheckService;
import com.company.product.services.multitenancy.core.web.CrossTenantAccessGuard;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.role.core.RoleService;
import com.company.product.services.security.role.core.call.CloneRoleRequest;
import com.company.product.services.security.role.core.call.CreateRoleRequest;
import com.company.product.services.security.role.core.call.DeleteRoleRequest;
import com.company.product.services.security.role.core.call.SaveRoleRequest;
import com.company.product.services.security.role.core.call.UpdateRoleRequest;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.role.mining.RoleDataMiningService;
import com.company.product.services.security.role.mining.call.GetRoleListRequest;
import com.company.product.services.security.role.mining.call.GetRoleListResponse;
import com.company.product.services.security.role.mining.dto.RoleBasicDto;
import com.company.product.services.security.user.core.UsersService;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * 
 * Role Management Facade
 *
 */
@Service
@RemotingApiAction(RoleManagement.class)
public class RoleFacade implements RoleManagement {

	/**
	 * Source of role entities for single-role reads, per-tenant and per-type lists, and all
	 * create, update, clone, delete and reassign operations.
	 */
	@Autowired
	private RoleService roleService;

	/**
	 * Performs every tenant and role ownership check here, including pinOwnership inside
	 * updateRole.
	 */
	@Autowired
	private TenantScopeCheckService tenantScopeCheckService;

	@Autowired
	private UsersService usersService;

	/**
	 * Supplies the pre-aggregated role rows, with tenant names and user counts, used by the filter
	 * and paged list calls.
	 */
	@Autowired
	private RoleDataMiningService roleDataMiningService;

	@Autowired
	private GenericResolver gr;

	/**
	 * The read check sits outside the try, so a scope failure is not converted into
	 * RoleManagementException.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_USER_MANAGEMENT")
	public RolePermissionDto getRolePermission(Long id) throws RoleManagementException {
		tenantScopeCheckService.assertRoleReadable(id);
		try {
			// The RoleService result is mapped by the toRolePermissionFunction field declared at
			// the bottom of the class. Field initializers run at construction, so it is set before
			// any call.
			return roleService.getRoleInfo(id, toRolePermissionFunction);
		} catch (Throwable t) {
			throw new RoleManagementException(t);
		}
	}

	/**
	 * Same check-then-delegate pattern as getRolePermission, but RoleService already returns the
	 * detail DTO, so no mapping is done here.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_USER_MANAGEMENT")
	public RoleDetailDto getRole(Long id) throws RoleManagementException {
		tenantScopeCheckService.assertRoleReadable(id);
		try {
			return roleService.getRole(id);
		} catch (Throwable t) {
			throw new RoleManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_USER_MANAGEMENT")
	public List<RoleBasicInfoDto> getRoles(String tid, ApiConstants.TENANT_TYPE tenantType, boolean ignoreSomeBuiltinRole)
			throws RoleManagementException {

                // master tenant acting on user that is certain normal tenant
                // must see a normal role's list, not master
                final String scope = CrossTenantAccessGuard.enforcedTenantScope();
                // An enforced scope overwrites both arguments. For example, a master caller
                // passing its own tid and type MASTER while scoped to tenant T receives T's NORMAL
                // roles.
                if (scope != null) {
                	tid = scope;
                	tenantType = ApiConstants.TENANT_TYPE.NORMAL;
                }
		// Runs after the rebinding, so it validates the effective tenant rather than the one the
		// client sent.
		this.tenantScopeCheckService.assertTenantInScope(tid);

		try {
			List<Role> roles = roleService.getRolesByTenant(tid, tenantType, ignoreSomeBuiltinRole);

			// Null entries are dropped before mapping. Sorting uses String natural order, so it is
			// case-sensitive. A role with a null name makes the comparator throw, and that
			// exception is wrapped below.
			List<RoleBasicInfoDto> collect = roles.stream().filter(Objects::nonNull)
					.map(item -> new RoleBasicInfoDto()
							.setTenantType(
									DtoHelperService.convertTo(ApiConstants.TENANT_TYPE.class, item.getTenantType()))
							.setId(item.getId()).setAdministrator(item.getAdministrator())
							.setDisabled(item.getDisabledByUnsupportedLicense()).setName(item.getName())
							.setType(DtoHelperService.convertTo(ApiConstants.ROLE_TYPE.class, item.getType()))
							.setActiveDirectConnect(item.isActiveDirectConnect()))
					.sorted(Comparator.comparing(RoleBasicInfoDto::getName)).collect(Collectors.toList());

			// Receives the already sorted list, so any renaming of duplicate names happens after
			// the order is fixed.
			if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
				UserRoleUtils.processSameRoleName(collect, gr.getByUuid(Tenant.class, tid), MultitenancyInfoService.isMasterTenant());
			}

			return collect;
		} catch (Throwable t) {
			throw new RoleManagementException(t);
		}

	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_USER_MANAGEMENT")
	public List<RoleBasicInfoDto> getRolesForUserFilter() throws RoleManagementException {
		try {
			// The master tenant passes null to the mining service, while any other tenant passes
			// its own identifier. The caller cannot choose the tenant here.
			String tenantUuid = (!MultitenancyInfoService.isMasterTenant()
					? MultitenancyInfoService.getTenantIdentifier()
					: null);
			List<RoleBasicDto> roles = roleDataMiningService.listRolesForUserFilter(tenantUuid);

			// Only for the master tenant in multitenancy mode, names are rebuilt by
			// UserRoleUtils.getRoleName from the name, tenant type and tenant name. Sorting
			// follows these displayed names.
			List<RoleBasicInfoDto> collect = roles.stream()
					.map(item -> new RoleBasicInfoDto()
							.setTenantType(DtoHelperService.convertTo(ApiConstants.TENANT_TYPE.class, item.getTenantType()))
							.setId(item.getId())
							.setName(MultitenancyInfoService.isMultitenancyModeEnabled()
									&& MultitenancyInfoService.isMasterTenant()
											? UserRoleUtils.getRoleName(item.getName(), MultitenancyInfoService.isMasterTenant(),
													item.getTenantType(), item.getTenantName())
											: item.getName()))
					.sorted(Comparator.comparing(RoleBasicInfoDto::getName)).collect(Collectors.toList());
			
			// This is the complementary branch: non-master tenants get duplicate-name processing
			// instead of renaming. Here tenantUuid is the current tenant's identifier, not null.
			if(MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant()) {
				UserRoleUtils.processSameRoleName(collect, gr.getByUuid(Tenant.class, tenantUuid), MultitenancyInfoService.isMasterTenant());
			}
			
			return collect;

		} catch (Throwable t) {
			throw new RoleManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_USER_MANAGEMENT")
	public ListResponse<RoleBasicInfoDto> listRoles(RoleListRequest request) throws RoleManagementException {
		try {
			// The second argument does not affect the result. The helper reads the master-tenant
			// flag again itself.
			GetRoleListRequest cri = this.createGetRoleListRequest(request, MultitenancyInfoService.isMasterTenant());
			GetRoleListResponse roleList = roleDataMiningService.listRoles(cri);

			final List<RoleBasicDto> roles = roleList.getData();
			// Rows are not re-sorted. Their order is whatever the mining service returned for the
			// requested sort column and direction. A null user count becomes 0.
			final List<RoleBasicInfoDto> collect = roles.stream()
					.map(role -> new RoleBasicInfoDto().setId(role.getId())
							.setName(MultitenancyInfoService.isMultitenancyModeEnabled()
									&& MultitenancyInfoService.isMasterTenant()
											? UserRoleUtils.getRoleName(role.getName(), MultitenancyInfoService.isMasterTenant(),
													role.getTenantType(), role.getTenantName())
											: role.getName())
							.setNumberUsers(role.getNumberUsers() != null ? role.getNumberUsers().intValue() : 0)
							.setTenantType(DtoHelperService.convertTo(ApiConstants.TENANT_TYPE.class, role.getTenantType()))
							.setAdministrator(role.getAdministrator()).setType(DtoHelperService.convertTo(ApiConstants.ROLE_TYPE.class, role.getType()))
							.setDisabled(role.getDisabledByUnsupportedLicense()).setTenantName(role.getTenantName())
							.setTenantId(role.getTenantId()).setTenantUuid(role.getTenantUuid())
							.setActiveDirectConnect(role.getActiveDirectConnect()))
					.collect(Collectors.toList());
			// The total comes from the mining response, so it counts every matching role and can
			// exceed the size of this page.
			return new ListResponse<RoleBasicInfoDto>(collect, roleList.getTotal());
		} catch (Throwable t) {
			throw new RoleManagementException(t);
		}
	}

	private GetRoleListRequest createGetRoleListRequest(RoleListRequest request, Boolean isMasterTenant) {
		final GetRoleListRequest cri = new GetRoleListRequest();

		// Non-master callers are always limited to their own tenant, whatever the filter says. The
		// master tenant sends no tenant id.
		final String tid = (!MultitenancyInfoService.isMasterTenant() ? MultitenancyInfoService.getTenantIdentifier()
				: null);
		// Ascending order is used only when the filter's flag is Boolean.TRUE. A null or false
		// flag leaves sortAsc false.
		cri.setSortAsc(Boolean.TRUE.equals(request.getFilter().getSortAsc()))
				.setSortColumnName(request.getFilter().getSort()).setStart(request.getFilter().getStart())
				.setCount(request.getFilter().getCount());
		cri.setTid(tid);
		// The role name, user-count range and tenant list are copied even when absent. The
		// search_* criteria below are set only when present, so otherwise the request keeps its
		// own defaults.
		cri.setRoleName(request.getStringValue("role"));
		cri.setNumberUserFrom(request.getNumberUserFrom());
		cri.setNumberUserTo(request.getNumberUserTo());
		cri.setTids(request.getListStringValue("tenant"));
		if (request.containsCriterion("search_name")) {
			cri.setName(request.getStringValue("search_name"));
		}
		if (request.containsCriterion("number_users")) {
			cri.setNumberOfUsers(request.getIntValue("number_users"));
		}
		if (request.containsCriterion("search_tenant")) {
			// The search_tenant text is converted to the TENANT_TYPE enum by DtoHelperService
			// before it reaches the query.
			cri.setTenantType(
					DtoHelperService.convertTo(ApiConstants.TENANT_TYPE.class, request.getStringValue("search_tenant")));
		}
		if (request.containsCriterion("search_tenantName")) {
			cri.setTenantName(request.getStringValue("search_tenantName"));
		}

		return cri;
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_VIEW_USER_MANAGEMENT" })
	@Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, value = true)
	public boolean isRoleNameExistedBefore(Long id, String name, String tenantUuid) throws RoleManagementException {

		// master tenant acting on user that is certain normal tenant
		// must check the name within that normal tenant, not master
		final String scope = CrossTenantAccessGuard.enforcedTenantScope();
			// Only the tenant uuid is rebound here. No tenant type is involved in the name check.
			if (scope != null) {
				tenantUuid = scope;
			}

		// The check covers the role id. The name lookup itself is scoped by tenantUuid inside
		// RoleService.
		tenantScopeCheckService.assertRoleReadable(id);
		try {
			return roleService.isRoleNameExistedBefore(id, name, tenantUuid);
		} catch (Throwable t) {
			throw new RoleManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_MANAGE_USER_MANAGEMENT" })
	@Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, value = true)
	public Long createRole(RoleDto instance) throws RoleManagementException {
		// guard the scope ‒ master tenant may create a role belonging to a
		// tenant outside its own
		this.tenantScopeCheckService.assertTenantInScope(instance.getTenantUuid());
		try {
			CreateRoleRequest request = new CreateRoleRequest();
			// Copies name, description, tenant and permissions. fillData also derives the
			// master-tenant flag from the role's tenant.
			this.fillData(instance, request);

			// Returns the id that RoleService assigns to the new role.
			return roleService.create(request);
		} catch (Throwable t) {
			throw new RoleManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_MANAGE_USER_MANAGEMENT" })
	@Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, value = true)
	public void updateRole(RoleDto instance) throws RoleManagementException {
		// guard the scope ‒ master tenant may update a role belonging to a
		// tenant outside its own
		this.tenantScopeCheckService.assertRoleOwned(instance.getId());
		try {
			final UpdateRoleRequest request = new UpdateRoleRequest();
			// Fills the request before pinOwnership, then sets the id. pinOwnership runs inside
			// the try, so unlike assertRoleOwned its failures are wrapped.
			this.fillData(instance, request);
			this.tenantScopeCheckService.pinOwnership(instance.getId(), request);
			// The permissionsChanged flag is passed through from the DTO unchanged.
			request.setId(instance.getId()).setPermissionsChanged(instance.isPermissionsChanged());
			roleService.update(request);
		} catch (Throwable t) {
			throw new RoleManagementException(t);
		}

	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_MANAGE_USER_MANAGEMENT" })
	@Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, value = true)
	public void cloneRole(Long roleId, String roleName) throws RoleManagementException {
		// guard the scope ‒ master tenant may clone a role belonging to a
		// tenant outside its own
		this.tenantScopeCheckService.assertRoleOwned(roleId);
		try {
			// Only ownership of the source role is checked. The new name is passed as given.
			roleService.cloneRole(new CloneRoleRequest().setId(roleId).setRoleName(roleName));
		} catch (Throwable t) {
			throw new RoleManagementException(t);
		}

	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_VIEW_USER_MANAGEMENT" })
	public RoleInfoForActionDto getRoleInfoAction(RoleBasicInfoDto role) throws RoleManagementException {
		// master tenant asking about a client-supplied role id must be bound
		// to a tenant it belongs to
		this.tenantScopeCheckService.assertRoleReadable(role.getId());
		// master tenant using user administration forces a certain normal tenant into
		// this scope:
		// rebind the call to that tenant

		final String scope = CrossTenantAccessGuard.enforcedTenantScope();
        // An enforced scope replaces both the tenant uuid and the type (NORMAL), as in getRoles.
        // Otherwise the client's DTO values are used.
        final String tenantUuid = scope != null ? scope : role.getTenantUuid();
        final ApiConstants.TENANT_TYPE tenantType = scope != null
                ? ApiConstants.TENANT_TYPE.NORMAL
                : role.getTenantType();

		try {
			return roleService.getReferenceToRole(role.getId(), tenantUuid, tenantType);
		} catch (Throwable t) {
			throw new RoleManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_MANAGE_USER_MANAGEMENT" })
	public void deleteRole(Long newRoleId, Long oldRoleId) throws RoleManagementException {
		// guard both sides ‒ master tenant may delete a role belonging to
		// a tenant outside its own
		this.tenantScopeCheckService.assertRoleOwned(oldRoleId);
		// The role being deleted must be owned, while the replacement only needs to be readable.
		// It must also cover the old role's domain. All three checks pass before anything is
		// deleted.
		this.tenantScopeCheckService.assertRoleReadable(newRoleId);
		// the client-supplied replacement role must cover the domain of the role being replaced
		this.tenantScopeCheckService.assertRoleCoversDomainOf(newRoleId, oldRoleId);
		
		try {
			// The method's parameter order is new then old. The builder names each id explicitly,
			// so they cannot be swapped here.
			roleService.deleteRole(new DeleteRoleRequest().setOldRoleId(oldRoleId).setNewRoleId(newRoleId));
		} catch (Throwable t) {
			throw new RoleManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_USER_MANAGEMENT")
	public List<RoleBasicInfoDto> getRolesWithPermissionFilter(RoleListFilterRequest request)
			throws RoleManagementException {
		// The role id is validated before any scope handling. The two strings are the error
		// message key and the field name reported.
		ValidationUtils.assertValidId(request.getRoleId(), "common.error.valid.id", "request.roleId");

		// master tenant acting on user that is certain normal tenant
		// must see a normal role's list, not master
		final String scope = CrossTenantAccessGuard.enforcedTenantScope();
        if (scope != null) {
        	// Mutates the caller's request object in place, so later reads of getTid and
        	// getTenantType see the enforced scope.
        	request.setTid(scope).setTenantType(ApiConstants.TENANT_TYPE.NORMAL);
        }
		this.tenantScopeCheckService.assertTenantInScope(request.getTid());

		try {
			// Built-in roles are skipped only for a MASTER tenant type in multitenancy mode. After
			// an enforced scope the type is NORMAL, so the flag is false.
			boolean ignoreSomeBuiltinRole = MultitenancyInfoService.isMultitenancyModeEnabled()
					&& ApiConstants.TENANT_TYPE.MASTER == request.getTenantType();
			List<Role> roles = roleService.getRolesByTenant(request.getTid(), request.getTenantType(),
					ignoreSomeBuiltinRole);

			// Excludes null entries and the role named in the request, typically the one being
			// replaced. Unlike getRoles, the DTOs carry only tenant type, id, name and type.
			List<RoleBasicInfoDto> collect = roles.stream()
					.filter(r -> r != null && !r.getId().equals(request.getRoleId()))
					.map(item -> new RoleBasicInfoDto()
							.setTenantType(
									DtoHelperService.convertTo(ApiConstants.TENANT_TYPE.class, item.getTenantType()))
							.setId(item.getId()).setName(item.getName())
							.setType(DtoHelperService.convertTo(ApiConstants.ROLE_TYPE.class, item.getType())))
					.sorted(Comparator.comparing(RoleBasicInfoDto::getName)).collect(Collectors.toList());

			// Same duplicate-name processing as getRoles, applied to the effective tenant after
			// rebinding.
			if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
				UserRoleUtils.processSameRoleName(collect, gr.getByUuid(Tenant.class, request.getTid()), MultitenancyInfoService.isMasterTenant());
			}

			return collect;

		} catch (Throwable t) {
			throw new RoleManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
	@Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, value = true)
	public void changeNewRoleForUsers(Long oldRoleId, Long newRoleId) throws RoleManagementException {
		// guard both sides ‒ master tenant may migrate users of a role
		// belonging to a tenant outside its own
		this.tenantScopeCheckService.assertRoleOwned(oldRoleId);
		// Same owned/readable/covers sequence as deleteRole. Note that this method takes old then
		// new, the reverse of deleteRole's parameter order.
		this.tenantScopeCheckService.assertRoleReadable(newRoleId);
		// the client-supplied replacement role must cover the domain of the role being replaced
		this.tenantScopeCheckService.assertRoleCoversDomainOf(newRoleId, oldRoleId);
		try {
			// The ids are passed in the same old-then-new order as the parameters.
			roleService.changeNewRoleForUsers(oldRoleId, newRoleId);
		} catch (Throwable t) {
			throw new RoleManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_MANAGE_USER_MANAGEMENT" })
	public long getNumberUsersLogged(Long roleId) throws RoleManagementException {
		// master tenant asking a role-bound number must be bound to a tenant
		// the client-supplied role belongs to
		this.tenantScopeCheckService.assertRoleReadable(roleId);
		try {
			// Requires the manage permission, not view, and the role must be readable in the
			// caller's scope.
			return usersService.getNumberUsersLogged(roleId);
		} catch (Throwable t) {
			throw new RoleManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
	@Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
	public List<RolePermissionDto> getRoleByType(ApiConstants.ROLE_TYPE type) throws RoleManagementException {
		try {
			// Not offered to ordinary tenants (isTenantAllowed = false), and no scope check runs.
			// The API enum is converted to Role.TYPE before the query, and each result goes
			// through toRolePermissionFunction.
			return roleService.getRolesByType(DtoHelperService.convertTo(Role.TYPE.class, type),
					this.toRolePermissionFunction);
		} catch (Throwable t) {
			throw new RoleManagementException(t);
		}
	}

	/**
	 * Shared by create and update through their common SaveRoleRequest type.
	 */
	private void fillData(RoleDto instance, SaveRoleRequest request) {
		request.setName(instance.getName()).setDescription(instance.getDescription()).setTenantUuid(instance.getTenantUuid()).setPermissions(instance.getPermissions());

		// The master-tenant flag is set only when the DTO names a tenant. With a null uuid the
		// request keeps its default.
		if (instance.getTenantUuid() != null) {
			request.setMasterTenant(MultitenancyInfoService.isMasterTenant(instance.getTenantUuid()));
		}
	}

	/**
	 * Copies the role's permission collection into a new String array. A role whose permissions
	 * are null would throw here, and the calling methods wrap that exception.
	 */
	private final Function<Role, RolePermissionDto> toRolePermissionFunction = item -> new RolePermissionDto()
			.setId(item.getId()).setName(item.getName()).setPermissions(item.getPermissions().toArray(new String[0]))
			.setRoleType(DtoHelperService.convertTo(ApiConstants.ROLE_TYPE.class, item.getType())).setTenantType(DtoHelperService.convertTo(
					ApiConstants.TENANT_TYPE.class, item.getTenantType()));
}
