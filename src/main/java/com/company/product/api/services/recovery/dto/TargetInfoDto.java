package com.company.product.api.services.recovery.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The machine a recovery session recovers to.
 */
@Getter
@AllArgsConstructor
public class TargetInfoDto {

    private final String vid;
    private final String name;
    private final String address;
}
