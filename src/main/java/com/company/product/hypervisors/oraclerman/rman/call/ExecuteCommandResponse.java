package com.company.product.hypervisors.oraclerman.rman.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of an RMAN or SQL*Plus command run on the database host, with its output.
 */
@Getter
@AllArgsConstructor
public class ExecuteCommandResponse {

    public enum RESULT {
        SUCCESS,
        FAILED,
        STOPPED
    }

    private final RESULT result;
    private final String output;

    public boolean isSuccess() {
        return RESULT.SUCCESS == result;
    }

    /** Anything other than SUCCESS counts as failed, so a stopped command is failed too. */
    public boolean isFailed() {
        return !isSuccess();
    }

    public boolean isStopped() {
        return RESULT.STOPPED == result;
    }
}
