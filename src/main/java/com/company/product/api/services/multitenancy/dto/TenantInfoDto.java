package com.company.product.api.services.multitenancy.dto;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.api.services.userrole.user.dto.UserDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TenantInfoDto {

    private TenantDto tenant;
    private TenantInventoryDto tenantInventory;
    private BackupRepositoryDto[] repositories;
    private UserDto[] users;
    private TransporterHostDto[] transporters;
    private List<String> proxyUuidtransporters;
    private String lockUuid;
}
