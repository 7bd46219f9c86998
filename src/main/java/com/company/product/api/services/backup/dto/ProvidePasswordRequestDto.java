package com.company.product.api.services.backup.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to provide password.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProvidePasswordRequestDto {

    private List<Long> savepointIds;
    private long passwordId;
}
