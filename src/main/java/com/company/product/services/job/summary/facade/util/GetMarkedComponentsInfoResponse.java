package com.company.product.services.job.summary.facade.util;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetMarkedComponentsInfoResponse {

    /**
     * Shared answer for an item whose disks are not shown.
     */
    public static final GetMarkedComponentsInfoResponse EMPTY = new GetMarkedComponentsInfoResponse();

    /**
     * Shared answer for an item with no disk information (a missing item, say): no disks, and an
     * allocated size of no data.
     */
    public static final GetMarkedComponentsInfoResponse NO_DATA = new GetMarkedComponentsInfoResponse().setAllocatedInKb((long) CommonConstants.NO_DATA);

    private Long capacityInKb = 0L;

    private Integer diskCount = 0;

    private Long allocatedInKb = 0L;
}
