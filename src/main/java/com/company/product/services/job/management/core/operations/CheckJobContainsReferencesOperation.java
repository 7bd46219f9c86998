package com.company.product.services.job.management.core.operations;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CheckJobContainsReferencesOperation {

}
