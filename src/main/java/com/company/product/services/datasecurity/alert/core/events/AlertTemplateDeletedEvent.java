/*
 * Event object announcing removed alert templates: the constructor stores the id list and an
 * HvType value and sets a fixed text as both title and description, and the two getters hand those
 * values to whatever consumes the event.
 */
package com.company.product.services.datasecurity.alert.core.events;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;

@EventObject(
  uuid = "B7C28A92760311EDA1EB0242AC120002",
  id = "alertTemplateRemove",
  isTransient = true,
  isSilent = true,
  supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
      PlatformEventConstants.SEVERITY.WARNING})
public class AlertTemplateDeletedEvent extends AbstractEvent {

  // The caller's list reference is stored without copying, so later changes to that list show
  // through getIdList; nothing checks for null or empty.
  private List<Long> idList;
  private CommonConstants.HvType hvType;

  public AlertTemplateDeletedEvent(List<Long> idList, CommonConstants.HvType hvType) {
    this.idList = idList;
    this.hvType = hvType;
    // Title and description get the same string, one ending in "deleted.data.text"; the saved
    // event uses a parallel "saved.data.text" string.
    setL7Title("monitoring.alerttemplate.event.di.deleted.data.text");
    setL7Description("monitoring.alerttemplate.event.di.deleted.data.text");
  }

  public List<Long> getIdList() {
    return idList;
  }

  public CommonConstants.HvType getHvType() {
    return hvType;
  }
}
