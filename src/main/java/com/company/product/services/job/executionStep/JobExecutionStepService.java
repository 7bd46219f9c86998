package com.company.product.services.job.executionStep;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobExecutionStepService {

}
