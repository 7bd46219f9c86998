/*
 * Carries the outcome of running one job action: a result value, a retry flag and an optional
 * reason. The constructor is private, so instances come only from the static factories. Each
 * factory sets the result, and some also set the reason. The setters return this so further fields
 * can be chained onto a factory call.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.utils.Utils;

public class RunJobActionResponse {
    
    private JobObjectRunStrategy.ACTION_RESULT result;
    /**
     * Stays false unless a caller sets it, because no factory touches it.
     */
    private boolean canRetry = false;
    /**
     * Holds either the caller's object as given or, when set through the Throwable overload, the
     * text from Utils.getDescription.
     */
    private Object reason;
    
    
    
    public static RunJobActionResponse succeeded() {
        return new RunJobActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.OK);
    }
    
    
    public static RunJobActionResponse skipped() {
        return new RunJobActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.SKIPPED);
    }
    
    
    public static RunJobActionResponse skipped(String reason) {
        return new RunJobActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.SKIPPED).setReason(reason);
    }
    
    
    public static RunJobActionResponse failed() {
        return new RunJobActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.FAILED);
    }
    
    
    public static RunJobActionResponse failed(Throwable throwable) {
        return new RunJobActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.FAILED).setReason(throwable);
    }
    
    
    public static RunJobActionResponse failedCritically(Throwable throwable) {
        return new RunJobActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.FAILED_CRITICALLY).setReason(throwable);
    }

    
    /**
     * Java picks this overload only when the argument's static type is not Throwable, so a
     * Throwable held in an Object variable is stored as the object itself rather than as its
     * description.
     */
    public static RunJobActionResponse failed(Object reason) {
        return new RunJobActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.FAILED).setReason(reason);
    }
    
    
    /**
     * A String argument resolves to setReason(Object), so the text is stored unchanged.
     */
    public static RunJobActionResponse failedCritically(String reason) {
        return new RunJobActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.FAILED_CRITICALLY).setReason(reason);
    }
    
    
    // used with actions which fail but the job can still continue to next action(s)
    public static RunJobActionResponse failedAndContinue(Object reason) {
        return new RunJobActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.FAILED_AND_CONTINUE).setReason(reason);
    }
    
    
    // return failure but doesn't stop the job
    public static RunJobActionResponse failedAndContinue(Throwable throwable) {
        return new RunJobActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.FAILED_AND_CONTINUE).setReason(throwable);
    }

    
    public static RunJobActionResponse stopped() {
        return new RunJobActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.STOPPED);
    }
    
    
    private RunJobActionResponse() {
        
    }
    
    public JobObjectRunStrategy.ACTION_RESULT getResult() {
        return result;
    }
    
    public RunJobActionResponse setResult(JobObjectRunStrategy.ACTION_RESULT result) {
        this.result = result;
        return this;
    }
    
    public boolean getCanRetry() {
        return canRetry;
    }
    
    public RunJobActionResponse setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
        return this;
    }
    
    public Object getReason() {
        return reason;
    }
    
    public RunJobActionResponse setReason(Object reason) {
        this.reason = reason;
        return this;
    }
    
    
    /**
     * Converts the throwable to its description text and does not keep the throwable itself,
     * unlike RunJobObjectActionResponse.setReason(Throwable).
     */
    public RunJobActionResponse setReason(Throwable t) {
        this.reason = Utils.getDescription(t);
        return this;
    }
}
