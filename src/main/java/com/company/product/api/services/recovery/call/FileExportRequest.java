package com.company.product.api.services.recovery.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to file export.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileExportRequest {

    private List<String> paths;
    private String path;
    private int clientTimeOffsetToUtc;
    private String sessionUuid;
    private String boVid;
    private String advancedOptions;
    private CredentialDto credentialDto;
    private List<Object> pathObjects;
    private ApiConstants.RECOVERY_VIEW_TYPE viewType;
}
