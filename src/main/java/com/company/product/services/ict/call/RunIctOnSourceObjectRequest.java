package com.company.product.services.ict.call;

import com.company.product.services.event.EventConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.ict.IctService;
import com.company.product.services.job.management.core.model.SourceObject;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Checks one source object of a job (its parent) before the object is processed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RunIctOnSourceObjectRequest {
  private IctService.REASON reason;
  private SourceObject sourceObject;
  private Identifiable sourceObjectParent;
  private boolean ignoreParentEntityStateDuringIct;
  private EventConstants.ACTIVITY activity;
}
