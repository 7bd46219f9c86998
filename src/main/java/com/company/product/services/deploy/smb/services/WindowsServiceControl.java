package com.company.product.services.deploy.smb.services;

import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;

/**
 * Manages the Windows services of a remote host through its service control manager.
 */
public interface WindowsServiceControl {

    void createService(CreateServiceRequest request) throws WindowsServiceControlException;

    void startService(StartServiceRequest request) throws WindowsServiceControlException;

    void deleteService(DeleteServiceRequest request) throws WindowsServiceControlException;

    QueryServiceStatusResponse queryServiceStatus(QueryServiceStatusRequest request) throws WindowsServiceControlException;
}
