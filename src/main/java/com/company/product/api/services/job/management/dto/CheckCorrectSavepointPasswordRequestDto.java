package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to check correct savepoint password.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckCorrectSavepointPasswordRequestDto {

    private List<Long> savepointIds;
    private Long passwordId;
}
