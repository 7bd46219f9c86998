package com.company.product.api.plugin.features.job.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The state of one logical step of a job object's processing (such as taking a snapshot or
 * copying data), as the plugin reports it. Step and state are the names of the product's
 * constants; progress is in percent.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class LogicalStepInfo {
	private String step;
	private String state;
	private Integer progress;
}
