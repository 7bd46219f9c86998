package com.company.product.services.flr.core.events.dto;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.flr.FlrConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The settings of the recovery session that an operation ran in, as carried by its events.
 */
@Data
@Accessors(chain = true)
public class SessionRequestDto {
    private CommonConstants.HvType hvType;
    private ResourceConstants.TYPE targetType;
    private long targetId;
    private long savePointId;
    private boolean olrSupport;
    private Boolean appScan;
    private FlrConstants.APP_TYPE appType;
    private String proxyTransporterVid;
}
