package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The jobs that depend on the items, with the vid each of them refers to; entry i of one list
 * pairs with entry i of the other.
 */
@Getter
@RequiredArgsConstructor
public class GetDependentJobsResponse {

    private final List<String> blockingVidList;
    private final List<Job> blockingJobs;

    public static GetDependentJobsResponse empty() {
        return new GetDependentJobsResponse(Collections.emptyList(), Collections.emptyList());
    }
}
