package com.company.product.services.activity.core.integration.job.model;

import com.company.product.services.activity.core.model.Activity;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ActivityJobRun {

    private Activity activity;

    private Long jobExecutionId;

    private Integer itemCount;
}
