package com.company.product.services.deploy.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Reads the OS name, version and type of the endpoint. Hosts showing one of the skip indicators
 * are not taken for workstations.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DetectOsVersionRequest {
    private EndpointInfo endpointInfo;
    private RequesterInfo requesterInfo;
    private String workstationDetectionSkipIndicators;
}
