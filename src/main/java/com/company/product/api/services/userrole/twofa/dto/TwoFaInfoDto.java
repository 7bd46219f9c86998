package com.company.product.api.services.userrole.twofa.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TwoFaInfoDto {

    private Boolean enabled;
    private Long id;
    private String name;
    private ApiConstants.USER_TYPE userType;
    private String email;
    private String alternativeEmail;
    private boolean configured;
    private ApiConstants.TWO_FA_METHOD_TYPE methodType;
    private ApiConstants.TWO_FA_EMAIL_STATUS emailStatus;
    private List<String> backupCodes;
}
