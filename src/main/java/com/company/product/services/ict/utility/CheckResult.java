/*
 * Holds the run and retry verdicts of a source-object check, plus an auto-remove flag that starts
 * false; neutral() builds the default NEUTRAL/NEUTRAL result.
 */
package com.company.product.services.ict.utility;

import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;

public class CheckResult {

    private RunIctOnSourceObjectResponse.RUN run;
    private RunIctOnSourceObjectResponse.RETRY retry;
    private boolean autoRemove;

    public CheckResult(RunIctOnSourceObjectResponse.RUN run, RunIctOnSourceObjectResponse.RETRY retry) {
        this.run = run;
        this.retry = retry;
    }

    public RunIctOnSourceObjectResponse.RUN getRun() {
        return run;
    }

    public RunIctOnSourceObjectResponse.RETRY getRetry() {
        return retry;
    }

    /**
     * Sets the flag on this instance and returns it for chaining, for example
     * CheckResult.neutral().markAutoRemove(); there is no call that clears it.
     */
    public CheckResult markAutoRemove() {
        autoRemove = true;
        return this;
    }

    public boolean isAutoRemove() {
        return autoRemove;
    }

    public static CheckResult neutral() {
        return new CheckResult(RunIctOnSourceObjectResponse.RUN.NEUTRAL, RunIctOnSourceObjectResponse.RETRY.NEUTRAL);
    }

}
