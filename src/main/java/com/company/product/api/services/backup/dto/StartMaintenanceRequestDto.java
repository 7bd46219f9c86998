package com.company.product.api.services.backup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to start maintenance.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StartMaintenanceRequestDto {

    private Long id;
    private Boolean selfHealing;
    private Boolean spaceReclaim;
    private Boolean verifyBackups;
    private Boolean interruptSpaceReclaim;
    private Boolean reportUnsupportedSelfHealing;
}
