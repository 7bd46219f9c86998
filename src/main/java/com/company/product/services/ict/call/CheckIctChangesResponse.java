package com.company.product.services.ict.call;

import com.company.product.services.ict.model.IctModificationItem;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The changes that a check of a job or site recovery action found, one item per change.
 */
@Getter
public class CheckIctChangesResponse {
  private final List<IctModificationItem> modifications = new ArrayList<>();

  public CheckIctChangesResponse addModification(IctModificationItem modification) {
    modifications.add(modification);
    return this;
  }
}
