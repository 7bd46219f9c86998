package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One item of a calendar week: its name and the state of its run on each of the seven days (empty
 * when it did not run that day).
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportJobExecutionItemLineDto {
    private String itemName;
    private List<String> states;
}
