package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.BasicFilter;

/**
 * The job fields that lists of jobs are filtered and sorted by.
 */
public enum JobFilter implements BasicFilter {
    NAME("name"),
    TYPE("type"),
    HV_TYPE("hvType");

    private final String field;

    JobFilter(String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        return null;
    }

    @Override
    public Object castValue(String value) {
        return switch (this) {
            case TYPE -> Job.TYPE.valueOf(value);
            case HV_TYPE -> CommonConstants.HvType.valueOf(value);
            default -> value;
        };
    }

    @Override
    public String toString() {
        return field;
    }
}
