package com.company.product.services.job.management.core.call;

import java.util.Collection;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class StopJobRequest {

    private Collection<Long> jobIds;

    private Collection<String> sourceVids;
}
