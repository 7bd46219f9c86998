package com.company.product.api.services.maintenance.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ImportStateDto {

    public enum STATE {
        ABSENT, PREPARED, RUNNING, FAILED, SUCCEEDED
    }

    private String failureReason;
    private List<String> failedTenants;
    private Integer totalTenants;
    private String fileName;
    private STATE state;
}
