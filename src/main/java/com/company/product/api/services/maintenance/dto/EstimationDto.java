package com.company.product.api.services.maintenance.dto;

import java.math.BigInteger;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class EstimationDto {

    /**
     * Bytes.
     */
    private BigInteger size;
}
