package com.company.product.services.transporter.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.core.dto.RequestDescription;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Registers the load requests a job run will make, one per description.
 */
@Getter
@AllArgsConstructor
public class RegisterJobRunRequest {
    private final Job job;
    private final List<RequestDescription> requestDescriptions;
}
