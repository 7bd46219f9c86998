package com.company.product.services.backup.core.call;

import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to create or change a federated backup repository from its member repositories.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class CreateFederatedBackupRepositoryRequest extends AsyncSupportedRequest {
    private Long id;
    private String name;
    private String description;
    private List<Long> federatedRepositoryMembers;
    private MaintenanceInfo maintenanceInfo;
}
