package com.company.product.services.externaldatabase.core.dto;

import com.company.product.services.core.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The state of the last move of the product to another database.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SwitchDatabaseState {

    public enum TYPE {
        SWITCH, MIGRATE
    }

    public enum STATE {
        ABSENT, RUNNING, SUCCEEDED, FAILED
    }

    private TYPE type;
    private STATE state;
    private String failureReason;
    private ProgressListener progressListener;
}
