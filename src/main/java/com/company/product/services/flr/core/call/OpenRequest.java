package com.company.product.services.flr.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.flr.FlrConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Request to open a recovery session on a savepoint of a backup or of a VM.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class OpenRequest extends AsyncSupportedRequest {
    private CommonConstants.HvType hvType;
    private String userSessionId;
    private ResourceConstants.TYPE type;
    private Long id;
    private Long spId;
    private Boolean olrSupport;
    private Boolean appScan;
    private FlrConstants.APP_TYPE applicationType;
    private String proxyTransporterVid;
    private List<String> originalDriveUuids;
    private Long savepointEncryptionPasswordId;
    private String originalRecoveryActivityId;
}
