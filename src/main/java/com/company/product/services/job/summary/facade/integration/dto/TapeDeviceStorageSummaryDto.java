package com.company.product.services.job.summary.facade.integration.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Summary of a tape target that is a single tape device: the tape target summary and where the
 * device is.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeDeviceStorageSummaryDto extends TapeTargetStorageSummaryDto {

    private String location;
}
