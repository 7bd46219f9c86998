package com.company.product.api.services.credential.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class CredentialDto {

    private Long id;
    private ApiConstants.CREDENTIAL_TYPE type;
    private String username;
    private String password;
    private String privateKey;
    private String keyPassword;
    private String description;
    private String privateKeyFileName;
    private DateTime added;
}
