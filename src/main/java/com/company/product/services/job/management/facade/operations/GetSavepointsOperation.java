package com.company.product.services.job.management.facade.operations;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetSavepointsOperation {

}
