package com.company.product.api.services.multitenancy;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.multitenancy.call.GetTenantsRequest;
import com.company.product.api.services.multitenancy.call.SaveTenantInfoRequest;
import com.company.product.api.services.multitenancy.call.SaveTenantLabelsRequest;
import com.company.product.api.services.multitenancy.call.TenantConfiguredResponse;
import com.company.product.api.services.multitenancy.call.ValidateTenantInfoDto;
import com.company.product.api.services.multitenancy.dto.AssignedInventoriesFromOthersDto;
import com.company.product.api.services.multitenancy.dto.LabelDto;
import com.company.product.api.services.multitenancy.dto.TenantDto;
import com.company.product.api.services.multitenancy.dto.TenantInfoDto;
import com.company.product.api.services.multitenancy.dto.TenantShortDto;
import com.company.product.api.services.multitenancy.remotetenant.call.AskRemoveRemoteTenant;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.api.services.multitenancy.remotetenant.call.GetMspInfoResponse;
import com.company.product.api.services.multitenancy.remotetenant.call.GetRemoteTenantAllocatedLicenseResponse;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;
import java.util.Set;

/**
 * Remote API of tenants and remote tenant connections.
 */
public interface MultitenancyManagement {

    ListResponse<TenantShortDto> getTenantsShort(GetTenantsRequest request) throws MultitenancyManagementException;

    TenantInfoDto getTenantForEdit(Long id, String lockUuid) throws MultitenancyManagementException;

    String refreshExclusiveLock(String uuid, Long id) throws MultitenancyManagementException;

    void dropExclusiveLock(String uuid) throws MultitenancyManagementException;

    String getTenantUuid(Long id) throws MultitenancyManagementException;

    AssignedInventoriesFromOthersDto getAssignedInventories(Long id) throws MultitenancyManagementException;

    List<Long> getOtherTenantAssignedRepositoryIds(Long id) throws MultitenancyManagementException;

    Set<String> getAssignedInventoryInUsed(Long id) throws MultitenancyManagementException;

    ValidateTenantInfoDto validateTenantInfo(SaveTenantInfoRequest request) throws MultitenancyManagementException;

    Long save(SaveTenantInfoRequest request) throws MultitenancyManagementException;

    ListResponse<TenantDto> getTenants(GetTenantsRequest request) throws MultitenancyManagementException;

    TenantDto getShortTenantInfo(Long id) throws MultitenancyManagementException;

    List<LabelDto> getTenantLabels(String searchString) throws MultitenancyManagementException;

    ListResponse<LabelDto> getALlTenantLabels() throws MultitenancyManagementException;

    boolean isTenantConfigured(Long id) throws MultitenancyManagementException;

    TenantConfiguredResponse getTenantConfigured(Long id) throws MultitenancyManagementException;

    OperationCheckResponseDto canRemove(Long id) throws MultitenancyManagementException;

    void remove(Long id, boolean destroyData) throws MultitenancyManagementException;

    void removeTenants(boolean destroyData, Long... ids) throws MultitenancyManagementException;

    void enable(Long id) throws MultitenancyManagementException;

    void enableTenants(Long... ids) throws MultitenancyManagementException;

    void disable(Long id) throws MultitenancyManagementException;

    void disableTenants(Long... ids) throws MultitenancyManagementException;

    void rollback(Long id) throws MultitenancyManagementException;

    Long saveTenantLabel(LabelDto dto) throws MultitenancyManagementException;

    void saveTenantLabels(SaveTenantLabelsRequest request) throws MultitenancyManagementException;

    void removeTenantLabel(Long id) throws MultitenancyManagementException;

    void askRemoveRemoteTenant(AskRemoveRemoteTenant request) throws MultitenancyManagementException;

    CheckRemoteTenantAuthorizationResponseDto checkRemoteAuthorization(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException;

    CheckRemoteTenantAuthorizationResponseDto connectAndGetCertificate(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException;

    GetMspInfoResponse getMspInfo(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException;

    void markSetupWizardCompleted(String tenantUuid) throws MultitenancyManagementException;

    GetRemoteTenantAllocatedLicenseResponse getRemoteTenantAllocatedLicense(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException;

    CheckRemoteTenantAuthorizationResponseDto updateRemoteTenantMspLicenseOverride(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException;
}
