package com.company.product.api.services.job.summary.dto;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Information about site recovery action execution, as sent to the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionExecutionInfo {

    private STATE state;
    private Integer actionPosition;
    private String actionUuid;
    private List<SiteRecoveryActionItemExecutionInfo> actionItemExecutions;
    private DateTime started;
    private DateTime finished;
    private SiteRecoveryActionDto.TYPE actionType;
    private Integer progress;

    public enum STATE {
        FAILED,
        SKIPPED,
        STOPPED,
        SUCCEEDED,
        WAITING,
        RUNNING
    }
}
