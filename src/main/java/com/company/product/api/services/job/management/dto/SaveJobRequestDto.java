package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to save job.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SaveJobRequestDto {

    private JobDto job;
    private SAVE_ORIGIN origin;
    private Boolean requireEditLock;

    public enum SAVE_ORIGIN {
        CHANGE_DESTINATION_BULK
    }
}
