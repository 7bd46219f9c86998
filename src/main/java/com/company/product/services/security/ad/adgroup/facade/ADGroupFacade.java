/*
 * Exposes Active Directory group management as a remoting API. Each public method is guarded by a
 * permission, and the mutating ones also by a licence check, before delegating to ADGroupService
 * or AdGroupDataMiningService. Any Throwable raised inside that delegated work is rethrown as
 * ADGroupManagementException. Reads take the caller's tenant from MultitenancyInfoService.
 * Mutations first ask TenantScopeCheckService to confirm that the group ids, and for role
 * assignment the role, fall in the caller's scope. These checks sit outside the try blocks, so
 * their exceptions reach the caller unwrapped. listADGroup turns the client filter into a
 * data-mining request through createGetGroupListRequest and maps each returned row to a basic-info
 * DTO.
 */
package com.company.product.services.security.ad.adgroup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.userrole.ad.adgroup.ADGroupManagement;
import com.company.product.api.services.userrole.ad.adgroup.ADGroupManagementException;
import com.company.product.api.services.userrole.ad.adgroup.call.ADGroupListRequest;
import com.company.product.api.services.userrole.ad.adgroup.dto.ADGroupBasicInfoDto;
import com.company.product.api.services.userrole.ad.adgroup.dto.ADGroupShortDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.TenantScopeCheckService;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.ADGroupService;
import com.company.product.services.security.ad.adgroup.core.call.AssignRoleForADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.call.DeleteADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.call.DisableADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.ad.adgroup.mining.AdGroupDataMiningService;
import com.company.product.services.security.ad.adgroup.mining.call.GetADGroupListRequest;
import com.company.product.services.security.ad.adgroup.mining.call.GetADGroupListResponse;
import com.company.product.services.security.ad.adgroup.mining.dto.ADGroupInfoDto;
import com.company.product.ui.api.filter.ListResponse;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ADGroupManagement.class)
public class ADGroupFacade implements ADGroupManagement {
	@Autowired
	private ADGroupService adGroupService;
	@Autowired
	private AdGroupDataMiningService adGroupDataMiningService;
	@Autowired
	private TenantScopeCheckService tenantScopeCheckService;

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
	@Secured({"PERMISSION_VIEW_USER_MANAGEMENT"})
	public List<ADGroupShortDto> getAllGroups() throws ADGroupManagementException {
		try {
			// The master tenant passes a null tid rather than its own identifier; every other
			// tenant passes its identifier.
			String tid = !MultitenancyInfoService.isMasterTenant() ? MultitenancyInfoService.getTenantIdentifier() : null;
			List<ADGroup> allGroups = adGroupService.getAllGroups(tid);
			// Only id and name are copied. The list is sorted by name in natural String order,
			// which is case-sensitive.
			return allGroups.stream().map(item -> new ADGroupShortDto().setId(item.getId()).setName(item.getName()))
					.sorted(Comparator.comparing(ADGroupShortDto::getName)).collect(Collectors.toList());
		} catch (Throwable t) {
			// Catching Throwable means runtime exceptions and Errors from the service or the
			// mapping also leave as ADGroupManagementException.
			throw new ADGroupManagementException(t);
		}
	}
	
	@Override	
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({"PERMISSION_VIEW_USER_MANAGEMENT"})	
	public ListResponse<ADGroupBasicInfoDto> listADGroup(ADGroupListRequest request)
			throws ADGroupManagementException {
		try {
			GetADGroupListRequest cri = createGetGroupListRequest(request);
			// The data holds the rows for the requested start and count, while getTotal is what
			// ListResponse reports as the overall size.
			GetADGroupListResponse adGroupListDto = adGroupDataMiningService.listADGroups(cri);
			List<ADGroupInfoDto> adGroups = adGroupListDto.getData();

			// The disabled flag is worked out per row by ADGroupService from the group state, the
			// domain state and the licence flag. disabledAdDomain is true only when the domain
			// state is exactly DISABLED. The role name depends on whether the viewer is the master
			// tenant.
			List<ADGroupBasicInfoDto> collect = adGroups.stream()
					.map(adGroup -> new ADGroupBasicInfoDto().setId(adGroup.getId())
				            .setName(adGroup.getName())
				            .setDisabled(adGroupService.isDisabledADGroup(adGroup.getState(), adGroup.getAdDomainState(), adGroup.getIsRoleDisabledByUnsupportedLicense()))
				            .setDisabledAdDomain(ADDomain.STATE.DISABLED == adGroup.getAdDomainState())
				            .setNumberUsers(adGroup.getNumberUsers())
				            .setRoleId(adGroup.getRoleId())
				            .setRoleName(UserRoleUtils.getRoleName(adGroup.getRoleName(), MultitenancyInfoService.isMasterTenant(), adGroup.getRoleTenantType(), adGroup.getRoleTenantName()))
				            .setTenantUuid(adGroup.getTenantUuid())
				            .setTenantId(adGroup.getTenantId())
				            .setTenantName(adGroup.getTenantName())
				            .setIsRoleDisabledByUnsupportedLicense(adGroup.getIsRoleDisabledByUnsupportedLicense()))
					.collect(Collectors.toList());

			return new ListResponse<ADGroupBasicInfoDto>(collect, adGroupListDto.getTotal());
		} catch (Throwable t) {
			throw new ADGroupManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
	@Licensed(property = {LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION}, value = {true})
	public void disableADGroups(boolean enable, Long... ids) throws ADGroupManagementException {
		tenantScopeCheckService.assertGroupsInScope(ids);
		try {
			adGroupService.disableADGroups(new DisableADGroupsRequest().setIds(ids).setEnable(enable));
		} catch (Throwable t) {
			throw new ADGroupManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
	@Licensed(property = {LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION}, value = {true})	
	public void deleteADGroups(Long... ids) throws ADGroupManagementException {
		tenantScopeCheckService.assertGroupsInScope(ids);
		try {
			adGroupService.deleteADGroups(new DeleteADGroupsRequest().setIds(ids));
		} catch (Throwable t) {
			throw new ADGroupManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({"PERMISSION_MANAGE_USER_MANAGEMENT"})
	@Licensed(property = {LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION}, value = {true, true})
	public void assignRoleForADGroups(Long roleId, Long... ids) throws ADGroupManagementException {
		tenantScopeCheckService.assertGroupsInScope(ids);
		// Runs only after the group scope check, so an out-of-scope id fails before the role is
		// considered.
		tenantScopeCheckService.assertRoleApplicableToGroups(roleId, ids);
		try {
			adGroupService.assignRoleForADGroups(new AssignRoleForADGroupsRequest().setIds(ids).setRoleId(roleId));
		} catch (Throwable t) {
			throw new ADGroupManagementException(t);
		}
	}

	private GetADGroupListRequest createGetGroupListRequest(ADGroupListRequest request) {
		GetADGroupListRequest cri = new GetADGroupListRequest();

		// The tenant is resolved the same way as in getAllGroups: null for the master tenant, the
		// tenant identifier otherwise.
		String tid = !MultitenancyInfoService.isMasterTenant() ? MultitenancyInfoService.getTenantIdentifier() : null;

		// A null sortAsc counts as false, so sorting is descending unless the client sends true.
		// start and count are copied unchanged.
		cri.setSortAsc(Boolean.TRUE.equals(request.getFilter().getSortAsc())).setSortColumnName(request.getFilter().getSort())
				.setStart(request.getFilter().getStart()).setCount(request.getFilter().getCount());
		cri.setTid(tid);
		request.getFilter().getCriteria();
		// Name, role and tenant are read without a containsCriterion check, unlike the optional
		// criteria below.
		cri.setName(request.getStringValue("name"));
		cri.setRoleIds(request.getListLongValue("role"));
		cri.setNumberUserFrom(request.getNumberUserFrom());
		cri.setNumberUserTo(request.getNumberUserTo());
		cri.setTenantIds(request.getListStringValue("tenant"));
		if (request.containsCriterion("status")) {
			// The integer status is compared with ENABLED's ordinal. An equal value selects
			// ENABLED, and any other value, even one with no matching state, selects DISABLED.
			cri.setState(ADGroup.STATE.ENABLED.ordinal() == request.getIntValue("status")
					? ADGroup.STATE.ENABLED : ADGroup.STATE.DISABLED);
		}

		if (request.containsCriterion("search_name")) {
			cri.setSearchName(request.getStringValue("search_name"));
		}

		if (request.containsCriterion("number_users")) {
			cri.setNumberOfUsers(request.getIntValue("number_users"));
		}

		if (request.containsCriterion("search_roleName")) {
			cri.setRoleName(request.getStringValue("search_roleName"));
		}

		if (request.containsCriterion("search_tenant")) {
			// The search_tenant string is converted to a TENANT_TYPE enum value before being set
			// as the tenant type filter.
			cri.setTenantType(DtoHelperService.convertTo(ApiConstants.TENANT_TYPE.class, request.getStringValue("search_tenant")));
		}

		if (request.containsCriterion("search_tenantName")) {
			cri.setTenantName(request.getStringValue("search_tenantName"));
		}

		return cri;
	}

}
