/*
 * Event object carrying the alert history records produced when templates trigger, together with
 * an HvType value; the constructor stores both and sets a fixed title and description, and the
 * getters return them.
 */
package com.company.product.services.datasecurity.alert.core.events;

import com.company.product.api.services.datasecurity.alert.dto.AlertHistoryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;

/** Alert template triggered event */
@EventObject(
  uuid = "CB140F68A5F011EDAFA10242AC120002",
  id = "alertTemplateTriggered",
  isTransient = true,
  isSilent = true,
  supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
      PlatformEventConstants.SEVERITY.WARNING})
public class AlertTemplateTriggeredEvent extends AbstractEvent {

  // The list reference passed in is kept as is, with no copy or null check, so callers and event
  // consumers share the same list object.
  private List<AlertHistoryDto> alertHistoryDtos;
  private CommonConstants.HvType hvType;

  public AlertTemplateTriggeredEvent(List<AlertHistoryDto> dtos, CommonConstants.HvType hvType) {
    alertHistoryDtos = dtos;
    this.hvType = hvType;
    // Unlike the saved and deleted events, this string has no "data" segment; title and
    // description again use the same string.
    setL7Title("monitoring.alerttemplate.event.di.triggered.text");
    setL7Description("monitoring.alerttemplate.event.di.triggered.text");
  }

  public List<AlertHistoryDto> getAlertHistoryDtos() {
    return alertHistoryDtos;
  }

  public CommonConstants.HvType getHvType() {
    return hvType;
  }
}
