package com.company.product.api.services.externaldatabase.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SwitchDatabaseStateDto {

    public enum TYPE {
        SWITCH, MIGRATE
    }

    public enum STATE {
        ABSENT, RUNNING, SUCCEEDED, FAILED
    }

    private String failureReason;
    private int progress;
    private TYPE type;
    private STATE state;
}
