package com.company.product.api.services.job.management.dto;

/**
 * Source object, as sent to and from the UI.
 */
public class SourceObjectDto {

    public enum NEXT_RUN_ACTION {
        DELETE_KEEP_TARGET,
        DELETE_REMOVE_TARGET,
        FORGET_KEEP_TARGET,
        FORGET_REMOVE_TARGET
    }
}
