package com.company.product.libs.vme.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The state of a task execution (job execution) on the VME manager.
 */
@Getter
@AllArgsConstructor
public class VmeTaskExecutionResult {

    public enum State {
        RUNNING,
        SUCCESS,
        FAILED
    }

    private final State state;
    private final String jobStatus;
    private final String output;
    private final String error;
    private final String message;
}
