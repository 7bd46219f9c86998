/*
 * Routes alert-template operations (save, read, summary, enable state, delete, list, count,
 * membership check) to an integration chosen per hypervisor type. Each method asks the integration
 * locator for the AlertTemplateServiceIntegration map, takes the entry for the request's or
 * argument's HvType, and delegates. Most methods report any Throwable to the monitoring alerter
 * and rethrow it wrapped in AlertTemplateServiceException. getAlertTemplateCount instead swallows
 * failures and returns its default. isAlertTemplateItem wraps without alerting.
 */
package com.company.product.services.datasecurity.alert.core;

import com.company.product.api.services.datasecurity.alert.dto.AlertTemplateDto;
import com.company.product.api.services.datasecurity.alert.dto.AlertTemplateSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.datasecurity.alert.core.call.AlertTemplateStateRequest;
import com.company.product.services.datasecurity.alert.core.call.AlertTemplatesRequest;
import com.company.product.services.datasecurity.alert.core.call.AlertTemplatesResponse;
import com.company.product.services.datasecurity.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.datasecurity.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.datasecurity.alert.core.integration.AlertTemplateServiceIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("AlertTemplateService")
public class AlertTemplateService
{
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Saving reads the hypervisor type from the request and hands the whole request to the
     * integration.
     */
    public void saveAlertTemplate(SaveAlertTemplateRequest request)
        throws AlertTemplateServiceException
    {
        try
        {
            AlertTemplateServiceIntegration integration = integrationLocatorService.getIntegrations(AlertTemplateServiceIntegration.class).get(request.getHvType());
            integration.save(request);
        }
        catch (Throwable t)
        {
            alerter.error(t);
            throw new AlertTemplateServiceException(t);
        }
    }

    /**
     * Returns whatever the integration yields for the given vid, unchanged.
     */
    public AlertTemplateDto getAlertTemplate(String vid,
        CommonConstants.HvType hvType)
        throws AlertTemplateServiceException
    {
        try
        {
            AlertTemplateServiceIntegration integration = integrationLocatorService.getIntegrations(AlertTemplateServiceIntegration.class).get(hvType);
            return integration.getAlertTemplate(vid);
        }
        catch (Throwable t)
        {
            alerter.error(t);
            throw new AlertTemplateServiceException(t);
        }
    }

    /**
     * Unlike the listing, the summary takes the hypervisor type directly rather than from a
     * request object.
     */
    public AlertTemplateSummaryDto getAlertTemplateSummary(CommonConstants.HvType hvType)
        throws AlertTemplateServiceException
    {
        try
        {
            AlertTemplateServiceIntegration integration = integrationLocatorService.getIntegrations(AlertTemplateServiceIntegration.class).get(hvType);
            return integration.getAlertTemplateSummary();
        }
        catch (Throwable t)
        {
            alerter.error(t);
            throw new AlertTemplateServiceException(t);
        }
    }
    /**
     * Only the vid and the enable flag are passed on; enable is a Boolean and is forwarded as-is,
     * including null.
     */
    public void setAlertTemplateState(AlertTemplateStateRequest request)
        throws AlertTemplateServiceException
    {
        try
        {
            AlertTemplateServiceIntegration integration = integrationLocatorService.getIntegrations(AlertTemplateServiceIntegration.class).get(request.getHvType());
            integration.updateAlertTemplateState(request.getVid(), request.getEnable());
        }
        catch (Throwable t)
        {
            alerter.error(t);
            throw new AlertTemplateServiceException(t);
        }
    }

    /**
     * The whole vid array goes to the integration in one call.
     */
    public void deleteAlertTemplate(String[] vids,
            CommonConstants.HvType hvType)
        throws AlertTemplateServiceException
    {
        try
        {
            AlertTemplateServiceIntegration integration = integrationLocatorService.getIntegrations(AlertTemplateServiceIntegration.class).get(hvType);
            integration.deleteAlertTemplate(vids);
        }
        catch (Throwable t)
        {
            alerter.error(t);
            throw new AlertTemplateServiceException(t);
        }
    }

    /**
     * The request, with its filter and count flags, is passed through untouched; the integration
     * builds the response.
     */
    public AlertTemplatesResponse listAlertTemplates(
            AlertTemplatesRequest request)
        throws AlertTemplateServiceException
    {
        try
        {
            AlertTemplateServiceIntegration integration = integrationLocatorService.getIntegrations(AlertTemplateServiceIntegration.class).get(request.getHvType());
            return integration.listAlertTemplates(request);
        }
        catch (Throwable t)
        {
            alerter.error(t);
            throw new AlertTemplateServiceException(t);
        }
    }

    /**
     * The only method here that never throws: on any failure it reports to the alerter and returns
     * the starting value.
     */
    public Integer getAlertTemplateCount(CommonConstants.HvType hvType)
    {
        // Starts at 0, so if the lookup or count call fails, callers get 0 rather than an
        // exception.
        Integer totalCount = 0;
        try
        {
            AlertTemplateServiceIntegration integration = integrationLocatorService.getIntegrations(AlertTemplateServiceIntegration.class).get(hvType);
            totalCount = integration.getAlertTemplateCount();
        }
        catch (Throwable t)
        {
            // The error is recorded but not rethrown; totalCount keeps 0 because the assignment
            // never ran.
            alerter.error(t);
        }
        return totalCount;
    }

    /**
     * Answers whether the vid belongs to a template, as decided by the integration for that
     * hypervisor type.
     */
    public boolean isAlertTemplateItem(String vid,
        CommonConstants.HvType hvType)
        throws AlertTemplateServiceException
    {
        try
        {
            AlertTemplateServiceIntegration integration = integrationLocatorService.getIntegrations(AlertTemplateServiceIntegration.class).get(hvType);
            return integration.isAlertTemplateItem(vid);
        }
        catch (Throwable t)
        {
            // Failures are wrapped without a call to the alerter, so they reach the caller
            // unrecorded here.
            throw new AlertTemplateServiceException(t);
        }
    }
    
}
