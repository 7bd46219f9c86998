package com.company.product.services.job.summary.facade.integration.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How many VMs and VM templates a job processes.
 */
@Getter
@AllArgsConstructor
public class SourceObjectCountDto {

    private Integer vmCount;

    private Integer vmTemplateCount;
}
