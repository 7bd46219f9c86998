/*
 * Outcome of a request to start a support bundle, built by one of three factories: accepted
 * carries the bundle name and description, rateLimited the seconds to wait, and rejected only a
 * reason. Fields a factory does not set keep their defaults, such as a zero retryAfterSeconds and
 * null names.
 */
package com.company.product.services.support.core;

public class SupportBundleOpenApiTriggerResult {

    /**
     * rejected takes any constant; the service shown passes only ALREADY_IN_PROGRESS, and rate
     * limiting goes through rateLimited instead.
     */
    public enum REASON {
        ACCEPTED,
        RATE_LIMITED,
        ALREADY_IN_PROGRESS,
        NOT_LOCAL,
        MISSING_HEADER,
        ERROR
    }

    private boolean accepted;
    private REASON reason;
    private int retryAfterSeconds;
    private String bundleName;
    private String description;

    /**
     * bundleName is null when the creation call returned no bundle.
     */
    public static SupportBundleOpenApiTriggerResult accepted(String bundleName, String description) {
        return new SupportBundleOpenApiTriggerResult()
                .setAccepted(true)
                .setReason(REASON.ACCEPTED)
                .setBundleName(bundleName)
                .setDescription(description);
    }

    /**
     * From the service this is at least 1 after rounding up the remaining cooldown, or 300 after a
     * lost race.
     */
    public static SupportBundleOpenApiTriggerResult rateLimited(int retryAfterSeconds) {
        return new SupportBundleOpenApiTriggerResult()
                .setAccepted(false)
                .setReason(REASON.RATE_LIMITED)
                .setRetryAfterSeconds(retryAfterSeconds);
    }

    public static SupportBundleOpenApiTriggerResult rejected(REASON reason) {
        return new SupportBundleOpenApiTriggerResult()
                .setAccepted(false)
                .setReason(reason);
    }

    public boolean isAccepted() {
        return accepted;
    }

    public SupportBundleOpenApiTriggerResult setAccepted(boolean accepted) {
        this.accepted = accepted;
        return this;
    }

    public REASON getReason() {
        return reason;
    }

    public SupportBundleOpenApiTriggerResult setReason(REASON reason) {
        this.reason = reason;
        return this;
    }

    public int getRetryAfterSeconds() {
        return retryAfterSeconds;
    }

    public SupportBundleOpenApiTriggerResult setRetryAfterSeconds(int retryAfterSeconds) {
        this.retryAfterSeconds = retryAfterSeconds;
        return this;
    }

    public String getBundleName() {
        return bundleName;
    }

    public SupportBundleOpenApiTriggerResult setBundleName(String bundleName) {
        this.bundleName = bundleName;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public SupportBundleOpenApiTriggerResult setDescription(String description) {
        this.description = description;
        return this;
    }
}
