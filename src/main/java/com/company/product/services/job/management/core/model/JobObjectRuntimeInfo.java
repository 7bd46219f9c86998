package com.company.product.services.job.management.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobObjectRuntimeInfo {

    public enum STATUS {
        DISCARDED,
        DISCARDING,
        FAILED,
        RUNNING_VM,
        STARTING
    }

    private JobObjectRuntimeInfo.STATUS status;

    private String isolatedNetworkIdentifier;
}
