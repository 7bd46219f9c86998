package com.company.product.services.backup.repository.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * How many repositories are in each state.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RepositoryStatusDto {
    private int goodCount;
    private int detachedCount;
    private int inaccessibleCount;
    private int lowerCapacityCount;
    private int maintenanceCount;
}
