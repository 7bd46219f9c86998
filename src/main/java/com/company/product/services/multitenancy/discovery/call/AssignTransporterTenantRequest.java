package com.company.product.services.multitenancy.discovery.call;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AssignTransporterTenantRequest {
    private Tenant tenant;
    private List<TransporterHostDto> transporters;
    private List<Long> unassignedRepositoryIDs;
}
