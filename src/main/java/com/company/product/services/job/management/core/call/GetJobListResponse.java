package com.company.product.services.job.management.core.call;

import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetJobListResponse {

    private List<JobBasicInfoDto> data;
}
