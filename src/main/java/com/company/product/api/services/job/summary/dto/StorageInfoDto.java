package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Information about storage, as sent to the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StorageInfoDto {

    private Long free;
    private Long size;
    private String vid;
    private ApiConstants.STATE state;
    private String location;
    private String name;
    private boolean infiniteSize;
    private boolean online;
    private String type;
    private Long used;
}
