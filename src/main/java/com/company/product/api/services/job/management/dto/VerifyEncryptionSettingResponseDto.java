package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Answer to a request to verify encryption setting.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VerifyEncryptionSettingResponseDto {

    private Boolean enabledKmsSetting;
    private Boolean shouldIgnoreEncryptionWarning;
    private String awsAccountUuid;
    private boolean validAwsAccount;
    private boolean foundAwsAccount;
    private boolean usedKms;
    private boolean validPassword;
}
