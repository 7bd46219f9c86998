package com.company.product.services.licensing.core.model;

import com.company.product.services.licensing.allocation.model.AllocationInfo;

import lombok.Getter;

/**
 * How many units of a type are in use against how many the licence allows.
 */
@Getter
public class ProtectedUsageLimitInfo {

    private final int used;
    private final int limit;
    private final AllocationInfo.UNIT_TYPE unitType;

    public ProtectedUsageLimitInfo(int used, int limit, AllocationInfo.UNIT_TYPE unitType) {
        this.used = used;
        this.limit = limit;
        this.unitType = unitType;
    }
}
