package com.company.product.services.job.summary.facade.util;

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
     * Shared answer for an item with no disk information (a missing item, say).
     */
    public static final GetMarkedComponentsInfoResponse NO_DATA = new GetMarkedComponentsInfoResponse();

    private Long capacityInKb;

    private Integer diskCount;

    private Long allocatedInKb;
}
