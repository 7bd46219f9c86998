package com.company.product.services.reporting.core.dto;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A target storage of a job as a report shows it: its icon, kind and labelled properties (message
 * key to value).
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportStorageInfoDto {
    /**
     * A storage with no values, for lookups that find none.
     */
    public static final ReportStorageInfoDto EMPTY = new ReportStorageInfoDto();

    private String uuid;
    private String name;
    private String storageType;
    private String storageTypeName;
    private String icon;
    /**
     * 0: ok, 1: warning, 2: error.
     */
    private Integer iconPos;
    private Map<Object, Object> properties;
}
