package com.company.product.services.multitenancy.core.call;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Discovers (creates or refreshes) a tenant with what the wizard assigned to it: users,
 * inventory, transporters and repositories. The repository lock and the creation lock are handed
 * over to the discovery, which releases them.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverTenantRequest extends AsyncSupportedRequest {
    private Tenant tenant;
    private boolean remoteTenant;
    private Long tenantDraftId;
    private String sessionUuid;
    private String creationLockUuid;
    private List<UserDto> users;
    private TenantInventoryDto inventory;
    private List<TransporterHostDto> transporters;
    private List<BackupRepositoryDto> repositories;
    private LockContainer lockRepository;
}
