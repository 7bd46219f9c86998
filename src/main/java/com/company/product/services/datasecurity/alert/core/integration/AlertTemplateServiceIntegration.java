/*
 * Interface for alert template operations: saving and reading templates, toggling their state,
 * deleting, listing and counting them, starting monitoring, applying rules to collected data, and
 * answering id and item queries. Every method declares AlertTemplateServiceIntegrationException,
 * which is a checked exception, so callers must catch or declare it.
 */
package com.company.product.services.datasecurity.alert.core.integration;

import com.company.product.api.services.datasecurity.alert.dto.AlertTemplateDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertTemplateSummaryDto;
import com.company.product.services.datasecurity.alert.core.call.AlertTemplatesRequest;
import com.company.product.services.datasecurity.alert.core.call.AlertTemplatesResponse;
import com.company.product.services.datasecurity.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.datasecurity.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;

import java.util.List;

public interface AlertTemplateServiceIntegration {

  public void save(SaveAlertTemplateRequest request) throws AlertTemplateServiceIntegrationException;

  public AlertTemplateDto getAlertTemplate(String id) throws AlertTemplateServiceIntegrationException;

  public AlertTemplateSummaryDto getAlertTemplateSummary() throws AlertTemplateServiceIntegrationException;

  /**
   * enabled is a boxed Boolean, so callers can pass null as well as true or false.
   */
  public void updateAlertTemplateState(String id, Boolean enabled) throws AlertTemplateServiceIntegrationException;

  /**
   * Takes string ids in an array, while AlertTemplateDeletedEvent carries a Long list, so a
   * conversion sits between the two.
   */
  public void deleteAlertTemplate(String[] ids) throws AlertTemplateServiceIntegrationException;

  public AlertTemplatesResponse listAlertTemplates(AlertTemplatesRequest request)
      throws AlertTemplateServiceIntegrationException;

  public void startMonitoringAlertTemplate() throws AlertTemplateServiceIntegrationException;

  /**
   * Receives a list of collected data objects to be evaluated against the template rules.
   */
  public void processAlertTemplateRule(List<AlertTemplateCollectedDataDto> collectedDatas) throws AlertTemplateServiceIntegrationException;

  /**
   * Both this method and the next take a rule id of type Long and return a list of Long ids.
   */
  public List<Long> getAlertTemplateHostIds(Long alertRuleId) throws AlertTemplateServiceIntegrationException;

  public List<Long> getAlertTemplateObjectSourceIds(Long alertRuleId) throws AlertTemplateServiceIntegrationException;

  /**
   * Returns every known vid, while isAlertTemplateItem checks one vid at a time.
   */
  public List<String> getAlertTemplateItemVids() throws AlertTemplateServiceIntegrationException;

  public Integer getAlertTemplateCount() throws AlertTemplateServiceIntegrationException;

  public boolean isAlertTemplateItem(String vid) throws AlertTemplateServiceIntegrationException;
}
