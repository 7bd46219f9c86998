/*
 * Immutable pair of a failed execution's id and the time it started.
 */
package com.company.product.services.job.jobExecution.dto;

import org.joda.time.DateTime;

public record FailedExecutionRef(Long id, DateTime started) {
}
