package com.company.product.services.ict.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.Hierarchical;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An item that a job needs and that is not available, with the condition that makes it so.
 */
@Getter
@AllArgsConstructor
public class NotAvailableItemInfo {
  private final Identifiable item;
  private final Hierarchical.CONDITION condition;
}
