package com.company.product.api.services.recovery.data;

/**
 * Kind of failure that a {@link CommonException} reports.
 */
public enum ExceptionCode {
    DEFAULT,
    DEFAULT_POWER_SHELL,
    FAILED_UPLOAD
}
