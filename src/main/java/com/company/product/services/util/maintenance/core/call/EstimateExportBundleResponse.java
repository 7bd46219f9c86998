package com.company.product.services.util.maintenance.core.call;

import java.math.BigInteger;

import lombok.Getter;

/**
 * About how many bytes an export bundle will take.
 */
@Getter
public class EstimateExportBundleResponse {

    private final BigInteger size;

    public EstimateExportBundleResponse(BigInteger size) {
        this.size = size;
    }
}
