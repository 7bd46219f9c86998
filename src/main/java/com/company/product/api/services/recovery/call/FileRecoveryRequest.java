package com.company.product.api.services.recovery.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to file recovery.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileRecoveryRequest {

    private String path;
    private OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private ApiConstants.RECOVERY_TYPE recoveryType;
    private LOCATION location;
    private CredentialDto credentialDto;
    private List<String> paths;
    private List<FileRecoverPathObjects> pathObjects;
    private String sessionUuid;
    private ApiConstants.RECOVERY_VIEW_TYPE viewType;

    public enum LOCATION {
        LOCAL, CIFS
    }

    public enum OVERWRITE_BEHAVIOUR {
        NONE
    }
}
