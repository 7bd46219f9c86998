package com.company.product.services.reporting.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One item of a site recovery action as a report shows it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportSiteRecoveryActionItemInfo {
    private String name;
    /**
     * Message key of the state.
     */
    private String state;
    private String started;
    private String finished;
    private String duration;
}
