package com.company.product.services.job.management.core.events;

import com.company.product.services.job.management.core.model.Job;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobDisabledEvent {

    private Job job;
}
