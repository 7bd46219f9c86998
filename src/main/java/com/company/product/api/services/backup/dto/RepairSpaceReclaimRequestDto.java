package com.company.product.api.services.backup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to repair space reclaim.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RepairSpaceReclaimRequestDto {

    private Long repositoryId;
}
