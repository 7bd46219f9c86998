package com.company.product.services.event.mining.call;

import com.company.product.services.job.management.core.model.Job;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetJobAlarmsRequest {

    private Job job;

    private DateTime start;

    private DateTime finish;

    private boolean skipDismissed;
}
