package com.company.product.api.services.job.management.dto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CheckCorrectSavepointPasswordRequestDto {

    private Map<?,?> savepointIds;
    private Long passwordId;
}
