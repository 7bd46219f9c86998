package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to stop.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StopRequestDto {

    private Long[] jobIds;
    private STOP_TYPE stopType;
    private String[] sourceVids;

    public enum STOP_TYPE {
        ALL,
        SPECIFIC
    }
}
