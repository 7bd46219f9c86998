package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Information about site recovery action item execution, as sent to the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionItemExecutionInfo {

    private String itemVid;
    private STATE state;
    private DateTime started;
    private DateTime finished;
    private String itemName;
    private Integer position;
    private Integer progress;

    public enum STATE {
        WAITING,
        RUNNING,
        STOPPED,
        FAILED,
        SKIPPED,
        SUCCEEDED
    }
}
