package com.company.product.services.job.run.processing.call;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.utils.Utils;

import lombok.Getter;

/**
 * Outcome of an action on a single job object. Instances come only from the static factories, and
 * most setters return this for chaining.
 */
public class RunJobObjectActionResponse {
    
    private JobObjectRunStrategy.ACTION_RESULT result;
    private boolean canRetry = false;
    @Getter
    private Object reason;
    /**
     * Can differ from reason: setReason(Object) and setThrowable set them independently.
     */
    @Getter
    private Throwable throwable;
    /**
     * Its setter returns void, so it cannot be part of a chained call.
     */
    private int secondsSpent;
    
    private boolean isRelatedToTargetRepository;

    private NotificationService.ID pluginEventId;
    
    
    @Getter
    private boolean reasonPreformatted;
    
    @Getter
    private boolean federatedRepositorySelectionDeferred;
    
    
    public RunJobObjectActionResponse setFederatedRepositorySelectionDeferred(boolean deferred) {
        this.federatedRepositorySelectionDeferred = deferred;
        return this;
    }
    
    
    public static RunJobObjectActionResponse succeeded() {
        return new RunJobObjectActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.OK);
    }


    public static RunJobObjectActionResponse skipped() {
        return new RunJobObjectActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.SKIPPED);
    }


    public static RunJobObjectActionResponse skipped(String reason) {
        return new RunJobObjectActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.SKIPPED).setReason(reason);
    }
    
    
    public static RunJobObjectActionResponse skipped(Throwable throwable) {
        return new RunJobObjectActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.SKIPPED).setReason(throwable);
    }


    /**
     * SKIP_RUN is a separate result from SKIPPED. isOkOrSkipped does not count it, and neither do
     * the other predicates.
     */
    public static RunJobObjectActionResponse skipRun() {
        return new RunJobObjectActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.SKIP_RUN);
    }


    public static RunJobObjectActionResponse failed() {
        return new RunJobObjectActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.FAILED);
    }


    public static RunJobObjectActionResponse failed(Throwable throwable) {
        return new RunJobObjectActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.FAILED).setReason(throwable);
    }
    
    
    public static RunJobObjectActionResponse failed(String reason) {
        return new RunJobObjectActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.FAILED).setReason(reason);
    }
    
    
    public static RunJobObjectActionResponse stopped() {
        return new RunJobObjectActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.STOPPED);
    }
    
    
    public static RunJobObjectActionResponse waiting(String reason) {
        return new RunJobObjectActionResponse().setResult(JobObjectRunStrategy.ACTION_RESULT.WAITING).setReason(reason);
    }
    
    
    private RunJobObjectActionResponse() {
        // does nothing
    }
    

    /**
     * Gets true if the action was successfully executed.
     * 
     * @return true if the action was successfully executed
     */
    public boolean isOk() {
        // While result is null every predicate returns false, because a constant never equals
        // null.
        return JobObjectRunStrategy.ACTION_RESULT.OK.equals(result);
    }

    
    /**
     * @return true if the action was stopped
     */
    public boolean isStopped() {
        return JobObjectRunStrategy.ACTION_RESULT.STOPPED.equals(result);
    }


    /**
     * Gets true if execution of the action failed.
     *
     * @return true if action execution failed
     */
    public boolean isFail() {
        // Only plain FAILED counts. FAILED_CRITICALLY or FAILED_AND_CONTINUE set through setResult
        // give false here.
        return JobObjectRunStrategy.ACTION_RESULT.FAILED.equals(result);
    }


    /**
     * Checks if execution of the action is successful or skipped.
     * 
     * @return true if the action status is OK or SKIPPED.
     */
    public boolean isOkOrSkipped() {
        // SKIP_RUN, WAITING and STOPPED all give false.
        return isOk() || JobObjectRunStrategy.ACTION_RESULT.SKIPPED.equals(result);
    }
    

    public JobObjectRunStrategy.ACTION_RESULT getResult() {
        return result;
    }


    /**
     * @param result
     * @return {@code this}
     */
    public RunJobObjectActionResponse setResult(JobObjectRunStrategy.ACTION_RESULT result) {
        this.result = result;
        return this;
    }


    public boolean getCanRetry() {
        return canRetry;
    }

    
    /**
     * @param canRetry
     * @return {@code this}
     */
    public RunJobObjectActionResponse setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
        return this;
    }

    
    /**
     * @param reason
     * @return {@code this}
     */
    public RunJobObjectActionResponse setReason(Object reason) {
        this.reason = reason;
        return this;
    }
    
    /**
     * Sets an exception that produced the response. The description of the throwable is used as the reason description as well.
     * 
     * @param t the throwable
     * 
     * @return {@code this}
     */
    public RunJobObjectActionResponse setReason(Throwable t) {
        // Sets both fields. A later setReason(Object) replaces only the reason and leaves this
        // throwable in place. A later setReason(Throwable) overwrites both.
        this.reason = Utils.getDescription(t);
        this.throwable = t;
        return this;
    }
    

    /**
     * Sets an exception that produced the response.
     * If you need to set both a reason description and a throwable, and you do not want in the returned reason to be the description produced by {@code Utils.getDescription(t)},
     * use {@code setReason(Object)} and {@code setThrowable(Throwable)} using it.
     * 
     * @param throwable
     * 
     * @return {@code this}
     */
    public RunJobObjectActionResponse setThrowable(Throwable throwable) {
        // Leaves reason untouched, so the reason and throwable can come from different sources.
        this.throwable = throwable;
        return this;
    }
    
    
    /**
     * Set whether the reason is already fully prepared and can be used as it is without adding any additional details (e.g. actual item details, etc.)
     * 
     * 
     * @param reasonPreformatted
     * @return {@code this}
     */
    public RunJobObjectActionResponse setReasonPreformatted(boolean reasonPreformatted) {
        this.reasonPreformatted = reasonPreformatted;
        return this;
    }


    public int getSecondsSpent() {
        return secondsSpent;
    }


    public void setSecondsSpent(int secondsSpent) {
        this.secondsSpent = secondsSpent;
    }


    public boolean isRelatedToTargetRepository() {
        return isRelatedToTargetRepository;
    }


    /**
     *
     * @param relatedToTargetRepository
     * @return {@code this}
     */
    public RunJobObjectActionResponse setRelatedToTargetRepository(boolean relatedToTargetRepository) {
        this.isRelatedToTargetRepository = relatedToTargetRepository;
        return this;
    }
    
    public NotificationService.ID getPluginEventId()
    {
        return pluginEventId;
    }
    
    public RunJobObjectActionResponse setPluginEventId(NotificationService.ID pluginEventId)
    {
        this.pluginEventId = pluginEventId;
        return this;
    }
}
