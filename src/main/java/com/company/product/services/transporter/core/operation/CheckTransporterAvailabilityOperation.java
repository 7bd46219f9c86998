/*
 * Exposes transporter availability checks as a Spring component by handing each call to the
 * injected TransporterDiscoveryService. The two check methods turn any Throwable, Errors included,
 * into TransporterServiceException. The connection-error lookup returns the service's cached value
 * directly, without that wrapping.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.dto.Pair;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckTransporterAvailabilityOperation extends AbstractTransporterOperation
{
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    public boolean isTransporterAvailable(TransporterHost th, TransporterHost thProxy) throws TransporterServiceException
    {
        try
        {
            return transporterDiscoveryService.isTransporterAlive(th, thProxy);
        }
        catch (Throwable t)
        {
            throw new TransporterServiceException(t);
        }
    }

    public TransporterConstants.TRANSPORTER_CONNECTION_ERROR getConnectionError(TransporterHost th)
    {
        // Unlike the other two methods, an exception from this call is not converted to
        // TransporterServiceException.
        return transporterDiscoveryService.getCachedConnectionError(th);
    }

    public TransporterAvailableForResponse isTransporterAvailableFor(TransporterAvailableForJobsRequest request) throws TransporterServiceException
    {
        try
        {
            TransporterHost th = request.getTransporter();
            TransporterHost thProxy = request.getProxyTransporter();
            // The result pairs a Boolean with a map of AvailabilityInfo keyed by String; the
            // request's hosts are passed on as given.
            Pair<Boolean, Map<String, AvailabilityInfo>> result = transporterDiscoveryService.isTransporterAvailableFor(th, thProxy, request.getHosts());
            // The pair's parts are copied into the response in order: the Boolean first, then the
            // map.
            return new TransporterAvailableForResponse(result.getOne(), result.getTwo());
        }
        catch (Throwable t)
        {
            throw new TransporterServiceException(t);
        }
    }
}
