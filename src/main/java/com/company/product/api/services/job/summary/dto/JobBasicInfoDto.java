package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Information about job basic, as sent to the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobBasicInfoDto {

    private JOB_STATUS jobStatus;
    private ApiConstants.JOB_TYPE jobType;
    private ApiConstants.HvType hvType;
    private Long lastRunSpeed;
    private Long id;

    public enum JOB_STATUS {
        RUNNING
    }
}
