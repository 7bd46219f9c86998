package com.company.product.services.credential.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CreateCredentialRequest
{
    private CommonConstants.CREDENTIAL_TYPE type;
    private String username;
    private String password;
    private String privateKey;
    private String privateKeyFileName;
    private String keyPassword;
    private String description;
    private String tenantUuid;
}
