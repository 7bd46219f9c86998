package com.company.product.services.job.summary.facade.operation;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetProcessedVmsOperation {

}
