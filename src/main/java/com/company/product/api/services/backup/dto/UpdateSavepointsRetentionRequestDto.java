package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to update savepoints retention.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateSavepointsRetentionRequestDto {

    private List<Long> savepointIds;
    private ApiConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
    private Boolean expired;
    private Integer keepCount;
    private ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE keepType;
}
