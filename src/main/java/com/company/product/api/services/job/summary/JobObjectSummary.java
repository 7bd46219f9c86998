package com.company.product.api.services.job.summary;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobObjectSummary {

    private MappedItem source;
    private MappedItem target;
}
