package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One page of a recovery session listing or search: the items, the total count and whether the
 * listing has more items to come.
 */
@Getter
@AllArgsConstructor
public class FlrListDto<T> {

    private final List<T> nodes;
    private final int totalCount;
    private final boolean hasMore;
    private final ApiConstants.RECOVERY_LIST_RESULT status;
}
