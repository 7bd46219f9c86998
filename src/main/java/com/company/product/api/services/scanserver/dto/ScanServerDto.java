package com.company.product.api.services.scanserver.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.credential.dto.CredentialDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ScanServerDto {

    private Long id;
    private String host;
    private String name;
    private ApiConstants.PLATFORM platform;
    private Integer loadFactor;
    private Integer sshPort;
    private CredentialDto credential;
}
