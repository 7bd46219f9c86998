package com.company.product.services.job.run.processing.action.jobObject.fileIndexing;

/**
 * Action state recording why the agent needed for file indexing could not be installed in the
 * source VM, so file indexing can raise the matching alarm.
 */
public class FileIndexingInstallFailure {

    public enum CATEGORY {
        GENERIC,
        CREDENTIAL,
        PERMISSION,
        UNSUPPORTED_OS
    }

    private final CATEGORY category;
    private final String reason;

    public FileIndexingInstallFailure(CATEGORY category, String reason) {
        this.category = category;
        this.reason = reason;
    }

    public CATEGORY getCategory() {
        return category;
    }

    public String getReason() {
        return reason;
    }
}
