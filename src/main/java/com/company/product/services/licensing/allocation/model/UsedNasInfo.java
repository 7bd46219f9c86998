package com.company.product.services.licensing.allocation.model;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;

import java.util.Map;

/**
 * A NAS share that jobs protect, with the size each job uses on it, by job id.
 */
public record UsedNasInfo(LicensedUnitIdentifier identifier, Map<Long, Long> jobIdsUsedSizeMap) {
}
