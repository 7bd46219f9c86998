package com.company.product.services.job.siteRecoveryActionExecution.model;

import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionItemExecution {

    private String itemVid;

    private String itemName;

    private Integer position;

    private SiteRecoveryActionExecution.STATE state;

    private Integer progress;

    private DateTime started;

    private DateTime finished;
}
