package com.company.product.api.services.maintenance.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ExportStateDto {

    public enum STATE {
        ABSENT, RUNNING, FAILED, SUCCEEDED
    }

    private String failureReason;
    private STATE state;
}
