package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;

/**
 * Action state holding the result of the infrastructure check made for a job object before it
 * is processed.
 */
public class IctJobObjectState {
    private final RunIctOnSourceObjectResponse response;

    public IctJobObjectState(RunIctOnSourceObjectResponse response) {
        this.response = response;
    }

    public RunIctOnSourceObjectResponse getResponse() {
        return response;
    }
}
