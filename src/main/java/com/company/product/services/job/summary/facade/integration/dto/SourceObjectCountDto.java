package com.company.product.services.job.summary.facade.integration.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SourceObjectCountDto {

    private Integer vmCount;

    private Integer vmTemplateCount;
}
