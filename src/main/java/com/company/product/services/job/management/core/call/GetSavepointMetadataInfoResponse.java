/*
 * Holds a job name, job UUID and template flag fixed at construction, plus mutable CPU
 * architecture and OS fields whose chained setters return this object.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Accessors(chain = true)
@Getter
@RequiredArgsConstructor
public class GetSavepointMetadataInfoResponse {
    public static final GetSavepointMetadataInfoResponse EMPTY = new GetSavepointMetadataInfoResponse("", "", false);

    private final String jobName;
    private final String jobUuid;
    private final boolean isTemplate;
    /**
     * Stays NOT_DETECT until a caller sets it, and os stays null until set.
     */
    private ApiConstants.ARCH cpuArchitecture = ApiConstants.ARCH.NOT_DETECT;
    private String os;
}
