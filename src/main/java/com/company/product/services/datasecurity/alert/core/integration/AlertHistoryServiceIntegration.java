/*
 * Interface for alert history operations: fetching a summary, dismissing entries by id, listing
 * through request and response objects, and sending mail. Each method signals failure with
 * AlertHistoryServiceIntegrationException.
 */
package com.company.product.services.datasecurity.alert.core.integration;

import com.company.product.api.services.datasecurity.alert.dto.AlertHistorySummaryDto;
import com.company.product.services.datasecurity.alert.core.call.AlertHistoriesRequest;
import com.company.product.services.datasecurity.alert.core.call.AlertHistoriesResponse;

public interface AlertHistoryServiceIntegration {
  public AlertHistorySummaryDto getAlertHistorySummary()
      throws AlertHistoryServiceIntegrationException;

  /**
   * Ids arrive as strings, not as the Long values the events carry.
   */
  public void dismissAlertHistory(String[] ids) throws AlertHistoryServiceIntegrationException;

  public AlertHistoriesResponse listAlertHistories(AlertHistoriesRequest request)
      throws AlertHistoryServiceIntegrationException;

  public void sendMail() throws AlertHistoryServiceIntegrationException;
}
