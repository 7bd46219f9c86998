package com.company.product.services.ict.model;

import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.job.management.core.model.SourceObject;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One change that ICT found for a source object of a job: the alarm that describes it.
 */
@Getter
@AllArgsConstructor
public class IctModificationItem {
  private final SourceObject sourceObject;
  private final AbstractEvent event;
}
