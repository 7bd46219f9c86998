package com.company.product.api.services.recovery.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.ResourceConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to create.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateRequestDto {

    private ApiConstants.HvType hvType;
    private ResourceConstants.TYPE type;
    private Long id;
    private Long spId;
    private Boolean appScan;
    private ApiConstants.RECOVERY_APP_TYPE appType;
    private String proxyTransporterVid;
    private String[] originalDriveUuids;
    private Long spEncryptionPasswordId;
}
