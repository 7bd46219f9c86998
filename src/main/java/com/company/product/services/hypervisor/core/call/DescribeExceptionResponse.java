package com.company.product.services.hypervisor.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What kind of failure an exception of a hypervisor stands for, and its description.
 */
@Getter
@AllArgsConstructor
public class DescribeExceptionResponse {

    public enum EXCEPTION_TYPE {
        GENERIC,
        CONNECTION,
        AUTHORIZATION,
        PROXY_CONNECTION
    }

    private final EXCEPTION_TYPE type;
    private final String description;
}
