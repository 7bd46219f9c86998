package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One action of a site recovery run as a report shows it, with its items.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportSiteRecoveryActionInfo {
    private String name;
    /**
     * Message key of the state.
     */
    private String state;
    private String started;
    private String finished;
    private String duration;
    private List<ReportSiteRecoveryActionItemInfo> items;
}
