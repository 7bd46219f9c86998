package com.company.product.services.deploy.windows.runner.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How the install runner ended, and the exit code of the script it ran.
 */
@Getter
@AllArgsConstructor
public class ExitCodeInfo {

    public enum RESULT {
        SUCCESS,
        TIMEOUT,
        FAILURE
    }

    private final RESULT result;
    private final int scriptExitCode;
}
