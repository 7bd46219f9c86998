package com.company.product.api.services.sslcertificate.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class InstallStateDto {

    public enum STATE {
        ABSENT, RUNNING, FAILED, SUCCEEDED
    }

    private String failureReason;
    private STATE state;
}
