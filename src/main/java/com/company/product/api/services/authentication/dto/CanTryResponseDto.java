package com.company.product.api.services.authentication.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CanTryResponseDto {

    private boolean possible2fa;
    private int failedAttempts2fa;
    private int waitTimeLeft2fa;
    private boolean login;
    private boolean possible;
    private int failedAttempts;
    private int waitTimeLeft;
}
