/*
 * Carries the job name, job UUID, template flag and migrating federated repository UUID, set once
 * through the Lombok constructor. cpuArchitecture starts at NOT_DETECT and the chainable setter
 * ignores null, so it is never null.
 */
package com.company.product.services.savepoint.processing.call;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class GetMetadataInfoResponse {
    public static final GetMetadataInfoResponse EMPTY = new GetMetadataInfoResponse("", "", false, null);
    private final String jobName;
    private final String jobUuid;
    private final boolean isTemplate;
    private final String migratedByFederatedRepositoryUuid;
    private ApiConstants.ARCH cpuArchitecture = ApiConstants.ARCH.NOT_DETECT;

    public GetMetadataInfoResponse setCpuArchitecture(ApiConstants.ARCH cpuArchitecture) {
        if(cpuArchitecture != null)
            this.cpuArchitecture = cpuArchitecture;
        return this;
    }
}
