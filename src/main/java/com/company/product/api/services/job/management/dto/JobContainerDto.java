package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Job container, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobContainerDto {

    private String[] targetVid;
    private String sourceVid;
    private Integer position;
    private String targetInstanceType;
    private Boolean launchIntoEc2Classic;
    private String targetPath;
    private String targetStorageVid;
}
