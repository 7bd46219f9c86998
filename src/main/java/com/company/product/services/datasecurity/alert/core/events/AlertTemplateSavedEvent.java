/*
 * Event object announcing one saved alert template: it keeps a single template id and an HvType
 * value, sets a fixed text as its title and description, and exposes both values through getters.
 */
package com.company.product.services.datasecurity.alert.core.events;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/** Alert template save event */
@EventObject(
  uuid = "B7C28024760311EDA1EB0242AC120002",
  id = "alertTemplateSave",
  isTransient = true,
  isSilent = true,
  supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
      PlatformEventConstants.SEVERITY.WARNING})
public class AlertTemplateSavedEvent extends AbstractEvent {

  // Boxed Long taken as given from the constructor's id argument, so it may be null; the
  // constructor does no checking.
  private Long templateId;
  private CommonConstants.HvType hvType;

  public AlertTemplateSavedEvent(Long id, CommonConstants.HvType hvType) {
    this.templateId = id;
    this.hvType = hvType;
    // Title and description receive the same string, which differs from the deleted event's only
    // in the word "saved".
    setL7Title("monitoring.alerttemplate.event.di.saved.data.text");
    setL7Description("monitoring.alerttemplate.event.di.saved.data.text");
  }

  public Long getTemplateId() {
    return templateId;
  }

  public CommonConstants.HvType getHvType() {
    return hvType;
  }
}
