package com.company.product.services.job.run.processing.action.jobObject.truncation;

/**
 * Action state of the Exchange log truncation of one job object: the path, in the guest, of the
 * shadow copy script that PreTruncateExchangeLogs placed there and TruncateExchangeLogs runs.
 */
public class ExchangeLogTruncationState {
    private final String scriptPath;

    public ExchangeLogTruncationState(String scriptPath) {
        this.scriptPath = scriptPath;
    }

    public String getScriptPath() {
        return scriptPath;
    }
}
