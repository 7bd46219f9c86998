/*
 * Routes alert-history calls to an integration chosen per hypervisor type. Each method asks the
 * integration locator for the map of AlertHistoryServiceIntegration instances, picks the entry for
 * the given HvType, and delegates to it. Any Throwable from the lookup or the call is reported to
 * the monitoring alerter and then rethrown wrapped in a checked exception. The class keeps no
 * state of its own between calls.
 */
package com.company.product.services.datasecurity.alert.core;

import com.company.product.api.services.datasecurity.alert.AlertHistoryManagementException;
import com.company.product.api.services.datasecurity.alert.dto.AlertHistorySummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.datasecurity.alert.core.call.AlertHistoriesRequest;
import com.company.product.services.datasecurity.alert.core.call.AlertHistoriesResponse;
import com.company.product.services.datasecurity.alert.core.exception.AlertHistoryServiceException;
import com.company.product.services.datasecurity.alert.core.integration.AlertHistoryServiceIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("AlertHistoryService")
public class AlertHistoryService
{
    /**
     * Failures are passed here before being rethrown, so each error is recorded even when a caller
     * swallows the wrapped exception.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    public AlertHistorySummaryDto getAlertHistorySummary(CommonConstants.HvType hvType)
        throws AlertHistoryServiceException
    {
        try
        {
            // The integration is looked up again on every call and is not cached, so the choice
            // always follows the HvType passed in.
            AlertHistoryServiceIntegration integration = integrationLocatorService.getIntegrations(AlertHistoryServiceIntegration.class).get(hvType);
            return integration.getAlertHistorySummary();
        }
        catch (Throwable t)
        {
            // Catching Throwable also covers Errors and runtime exceptions, so callers only ever
            // see the declared wrapper type.
            alerter.error(t);
            throw new AlertHistoryServiceException(t);
        }

    }

    public void dismissAlertHistory(String[] vids,
        CommonConstants.HvType hvType)
        throws AlertHistoryServiceException
    {
        try
        {
            AlertHistoryServiceIntegration integration = integrationLocatorService.getIntegrations(AlertHistoryServiceIntegration.class).get(hvType);
            integration.dismissAlertHistory(vids);
        }
        catch (Throwable t)
        {
            alerter.error(t);
            throw new AlertHistoryServiceException(t);
        }
    }

    /**
     * The hypervisor type comes from the request rather than a separate argument, and failures are
     * wrapped in AlertHistoryManagementException rather than AlertHistoryServiceException.
     */
    public AlertHistoriesResponse listAlertHistories(AlertHistoriesRequest request)
        throws AlertHistoryManagementException
    {
        try
        {
            AlertHistoryServiceIntegration integration = integrationLocatorService.getIntegrations(AlertHistoryServiceIntegration.class).get(request.getHvType());
            return integration.listAlertHistories(request);
        }
        catch (Throwable t)
        {
            alerter.error(t);
            throw new AlertHistoryManagementException(t);
        }
    }
}
