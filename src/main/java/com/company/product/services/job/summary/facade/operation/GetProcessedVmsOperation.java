package com.company.product.services.job.summary.facade.operation;

import com.company.product.api.services.job.summary.dto.GetProcessedVmsRequest;
import com.company.product.api.services.job.summary.dto.GetProcessedVmsResponse;
import com.company.product.services.job.management.JobDtoConversionService;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The VMs that runs processed, as the job summary lists them.
 * <p>
 * The request and response DTOs carry no properties yet; the request's properties of the same
 * name are passed on to the response.
 */
@Component
public class GetProcessedVmsOperation {

    @Transactional(readOnly = true)
    public GetProcessedVmsResponse run(GetProcessedVmsRequest request) {
        return JobDtoConversionService.copyProperties(request, new GetProcessedVmsResponse());
    }
}
