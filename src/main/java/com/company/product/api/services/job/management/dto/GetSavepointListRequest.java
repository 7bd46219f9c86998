package com.company.product.api.services.job.management.dto;

import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to get savepoint list.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetSavepointListRequest {

    private String vid;
    private DataFilter filter;
    private boolean gotoLastSavepoint;
    private Long selectedPointId;
}
