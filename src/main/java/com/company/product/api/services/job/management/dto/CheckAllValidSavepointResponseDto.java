package com.company.product.api.services.job.management.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the selected sources hold: encrypted recovery points, infected recovery points, and
 * whether every recovery point can be used.
 */
@Getter
@AllArgsConstructor
public class CheckAllValidSavepointResponseDto {

    private final boolean hasEncryptedSavepoint;
    private final boolean hasInfectedSavepoint;
    private final boolean allValid;
}
