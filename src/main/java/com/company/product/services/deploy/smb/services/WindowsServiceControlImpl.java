package com.company.product.services.deploy.smb.services;

import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.session.ServiceControlManager;
import com.company.product.services.deploy.smb.session.SmbConnection;

import com.rapid7.client.dcerpc.RPCException;
import com.rapid7.client.dcerpc.msvcctl.dto.IServiceStatusInfo;
import com.rapid7.client.dcerpc.msvcctl.dto.ServiceHandle;
import com.rapid7.client.dcerpc.msvcctl.dto.ServiceManagerHandle;
import com.rapid7.client.dcerpc.msvcctl.dto.enums.ServiceStatusType;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Manages the Windows services of a remote host through its service control manager, over DCE/RPC
 * on the svcctl named pipe of an SMB connection (smbj and the dcerpc library). Each call opens its
 * own connection with the account of the host info.
 */
public class WindowsServiceControlImpl implements WindowsServiceControl {

    private static final int DEFAULT_POLL_INTERVAL_MILLIS = 1000;

    private static final int START_WAIT_MILLIS = 60_000;

    private static final int DEFAULT_MAX_WAIT_MILLIS = 60_000;

    private final Logger logger;

    private final Logger dumpLogger;

    public WindowsServiceControlImpl(Logger logger, Logger dumpLogger) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
    }

    @Override
    public void createService(CreateServiceRequest request) throws WindowsServiceControlException {
        HostInfo hostInfo = request.getHostInfo();
        call(hostInfo, "create service", request.getServiceName(), request.getTimeoutMillis(), scm -> {
            ServiceManagerHandle manager = scm.openServiceManagerHandle();
            try {
                ServiceHandle service = scm.createService(manager, request.getServiceName(),
                        request.getDisplayName() == null ? request.getServiceName() : request.getDisplayName(),
                        request.getBinaryPath(), startType(request.getStartType()), request.getAccountName(), request.getAccountPassword());
                scm.closeServiceHandle(service);
            } finally {
                scm.closeServiceManagerHandle(manager);
            }
            logger.info("Service " + request.getServiceName() + " created on " + hostInfo.getHost());
            dumpLogger.debug("Service " + request.getServiceName() + " on " + hostInfo.getHost() + " runs " + request.getBinaryPath());
            return null;
        });
    }

    @Override
    public void startService(StartServiceRequest request) throws WindowsServiceControlException {
        HostInfo hostInfo = request.getHostInfo();
        int pollInterval = positive(request.getPollIntervalMillis(), DEFAULT_POLL_INTERVAL_MILLIS);
        call(hostInfo, "start service", request.getServiceName(), null, scm -> {
            ServiceManagerHandle manager = scm.openServiceManagerHandle();
            try {
                ServiceHandle service = scm.openServiceHandle(manager, request.getServiceName());
                try {
                    try {
                        scm.startService(service);
                    } catch (RPCException e) {
                        if (e.getReturnValue() != ServiceControlManager.ERROR_SERVICE_ALREADY_RUNNING) {
                            throw e;
                        }
                    }
                    long deadline = System.currentTimeMillis() + START_WAIT_MILLIS;
                    IServiceStatusInfo status = scm.queryService(service);
                    while (status.getCurrentState() == ServiceStatusType.SERVICE_START_PENDING && System.currentTimeMillis() < deadline) {
                        sleep(pollInterval);
                        status = scm.queryService(service);
                    }
                    if (status.getCurrentState() != ServiceStatusType.SERVICE_RUNNING) {
                        throw new IOException("service is " + status.getCurrentState() + " (exit code " + status.getWin32ExitCode() + ")");
                    }
                } finally {
                    scm.closeServiceHandle(service);
                }
            } finally {
                scm.closeServiceManagerHandle(manager);
            }
            logger.info("Service " + request.getServiceName() + " started on " + hostInfo.getHost());
            return null;
        });
    }

    @Override
    public void deleteService(DeleteServiceRequest request) throws WindowsServiceControlException {
        HostInfo hostInfo = request.getHostInfo();
        int pollInterval = positive(request.getPollIntervalMillis(), DEFAULT_POLL_INTERVAL_MILLIS);
        int maxWait = positive(request.getMaxWaitMillis(), DEFAULT_MAX_WAIT_MILLIS);
        call(hostInfo, "delete service", request.getServiceName(), null, scm -> {
            ServiceManagerHandle manager = scm.openServiceManagerHandle();
            try {
                ServiceHandle service = openIfExists(scm, manager, request.getServiceName());
                if (service == null) {
                    return null;
                }
                try {
                    if (request.isStopFirst()) {
                        stop(scm, service, pollInterval, maxWait);
                    }
                    try {
                        scm.deleteService(service);
                    } catch (RPCException e) {
                        if (e.getReturnValue() != ServiceControlManager.ERROR_SERVICE_MARKED_FOR_DELETE) {
                            throw e;
                        }
                    }
                } finally {
                    scm.closeServiceHandle(service);
                }
                if (request.isRequireAbsent()) {
                    long deadline = System.currentTimeMillis() + maxWait;
                    while (true) {
                        ServiceHandle remaining = openIfExists(scm, manager, request.getServiceName());
                        if (remaining == null) {
                            break;
                        }
                        scm.closeServiceHandle(remaining);
                        if (System.currentTimeMillis() >= deadline) {
                            throw new IOException("service is still present after " + maxWait + " ms");
                        }
                        sleep(pollInterval);
                    }
                }
            } finally {
                scm.closeServiceManagerHandle(manager);
            }
            logger.info("Service " + request.getServiceName() + " deleted on " + hostInfo.getHost());
            return null;
        });
    }

    @Override
    public QueryServiceStatusResponse queryServiceStatus(QueryServiceStatusRequest request) throws WindowsServiceControlException {
        return call(request.getHostInfo(), "query service", request.getServiceName(), null, scm -> {
            ServiceManagerHandle manager = scm.openServiceManagerHandle();
            try {
                ServiceHandle service = openIfExists(scm, manager, request.getServiceName());
                if (service == null) {
                    return new QueryServiceStatusResponse().setInstalled(false).setRunning(false);
                }
                try {
                    IServiceStatusInfo status = scm.queryService(service);
                    return new QueryServiceStatusResponse().setInstalled(true)
                            .setRunning(status.getCurrentState() == ServiceStatusType.SERVICE_RUNNING);
                } finally {
                    scm.closeServiceHandle(service);
                }
            } finally {
                scm.closeServiceManagerHandle(manager);
            }
        });
    }

    /**
     * Stops the service, when running, and waits until it has stopped.
     */
    private static void stop(ServiceControlManager scm, ServiceHandle service, int pollInterval, int maxWait) throws IOException {
        IServiceStatusInfo status;
        try {
            status = scm.stopService(service);
        } catch (RPCException e) {
            if (e.getReturnValue() == ServiceControlManager.ERROR_SERVICE_NOT_ACTIVE) {
                return;
            }
            if (e.getReturnValue() == ServiceControlManager.ERROR_SERVICE_CANNOT_ACCEPT_CTRL) {
                // starting or stopping already, or no service program at all: it goes once deleted
                return;
            }
            throw e;
        }
        long deadline = System.currentTimeMillis() + maxWait;
        while (status.getCurrentState() != ServiceStatusType.SERVICE_STOPPED) {
            if (System.currentTimeMillis() >= deadline) {
                throw new IOException("service did not stop within " + maxWait + " ms");
            }
            sleep(pollInterval);
            status = scm.queryService(service);
        }
    }

    private static ServiceHandle openIfExists(ServiceControlManager scm, ServiceManagerHandle manager, String serviceName) throws IOException {
        try {
            return scm.openServiceHandle(manager, serviceName);
        } catch (RPCException e) {
            if (e.getReturnValue() == ServiceControlManager.ERROR_SERVICE_DOES_NOT_EXIST) {
                return null;
            }
            throw e;
        }
    }

    private static int startType(CreateServiceRequest.START_TYPE startType) {
        if (startType == null) {
            return ServiceControlManager.SERVICE_DEMAND_START;
        }
        return switch (startType) {
            case AUTO -> ServiceControlManager.SERVICE_AUTO_START;
            case DEMAND -> ServiceControlManager.SERVICE_DEMAND_START;
            case DISABLED -> ServiceControlManager.SERVICE_DISABLED;
        };
    }

    private static int positive(Integer value, int fallback) {
        return value == null || value <= 0 ? fallback : value;
    }

    private static void sleep(int millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    private <T> T call(HostInfo hostInfo, String action, String serviceName, Integer timeoutMillis, ScmWork<T> work)
            throws WindowsServiceControlException {
        String host = hostInfo == null ? null : hostInfo.getHost();
        if (host == null) {
            throw new WindowsServiceControlException("cannot " + action + " " + serviceName + ": no host given");
        }
        try (SmbConnection connection = SmbConnection.open(host, SmbConnection.DEFAULT_PORT, hostInfo.getUsername(), hostInfo.getPassword(),
                timeoutMillis)) {
            ServiceControlManager scm = new ServiceControlManager(SMBTransportFactories.SVCCTL.getTransport(connection.getSession()));
            return work.run(scm);
        } catch (IOException | RuntimeException e) {
            String message = "cannot " + action + " " + serviceName + " on " + host + ": " + e.getMessage();
            logger.warn(message);
            throw new WindowsServiceControlException(message, e);
        }
    }

    @FunctionalInterface
    private interface ScmWork<T> {
        T run(ServiceControlManager scm) throws IOException;
    }
}
