package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Information about transporter, as sent to the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterInfoDto {

    private boolean auto;
    private boolean usedAsSource;
    private boolean usedAsTarget;
    private boolean usedAsProxy;
    private String vid;
    private String name;
    private ApiConstants.STATE state;
    private Integer maxLoadFactor;
    private Integer currentTotalLoad;
}
