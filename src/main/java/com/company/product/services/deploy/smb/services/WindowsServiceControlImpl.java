package com.company.product.services.deploy.smb.services;

import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;
import com.company.product.services.deploy.smb.model.HostInfo;

import org.slf4j.Logger;

/**
 * Stand-in for the remote service control (DCE/RPC over SMB) of the deployment services: this
 * build carries no SMB library, so every call fails with WindowsServiceControlException, as for
 * a host that cannot be reached.
 */
public class WindowsServiceControlImpl implements WindowsServiceControl {

    private final Logger logger;

    public WindowsServiceControlImpl(Logger logger, Logger dumpLogger) {
        this.logger = logger;
    }

    @Override
    public void createService(CreateServiceRequest request) throws WindowsServiceControlException {
        throw unavailable(request.getHostInfo(), request.getServiceName());
    }

    @Override
    public void startService(StartServiceRequest request) throws WindowsServiceControlException {
        throw unavailable(request.getHostInfo(), request.getServiceName());
    }

    @Override
    public void deleteService(DeleteServiceRequest request) throws WindowsServiceControlException {
        throw unavailable(request.getHostInfo(), request.getServiceName());
    }

    @Override
    public QueryServiceStatusResponse queryServiceStatus(QueryServiceStatusRequest request) throws WindowsServiceControlException {
        throw unavailable(request.getHostInfo(), request.getServiceName());
    }

    private WindowsServiceControlException unavailable(HostInfo hostInfo, String serviceName) {
        String message = "Remote service control of Windows hosts is not available in this build: "
                + (hostInfo == null ? "" : hostInfo.getHost()) + " " + serviceName;
        logger.warn(message);
        return new WindowsServiceControlException(message);
    }
}
