package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Information about job short, as sent to the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobShortInfoDto {

    private String name;
    private Integer crProgress;
    private JobInfoDto.STATE crState;
    private JobInfoDto.STATE lrState;
    private boolean hasLastRun;
    private Integer lrVmFailed;
    private Integer lrVmOk;
    private Integer lrVmSkipped;
    private Integer lrVmStopped;
    private Long id;
    private Boolean enabled;
}
