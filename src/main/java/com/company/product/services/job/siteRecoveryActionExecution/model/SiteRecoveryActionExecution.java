package com.company.product.services.job.siteRecoveryActionExecution.model;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionExecution {

    public enum STATE {
        FAILED,
        SKIPPED,
        STOPPED,
        SUCCEEDED
    }

    private String actionUuid;

    private Integer actionPosition;

    private SiteRecoveryAction.TYPE actionType;

    private SiteRecoveryActionExecution.STATE state;

    private Integer progress;

    private DateTime started;

    private DateTime finished;
}
