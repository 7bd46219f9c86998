/*
 * Exposes the two usage bundle operations as remoting API methods that need
 * PERMISSION_SEND_USAGE_BUNDLE and are allowed for the master tenant. Each method delegates to
 * ProductUsageService and wraps any failure in ProductUsageManagementException.
 */
package com.company.product.services.productusage.facade;

import com.company.product.api.services.productusage.ProductUsageManagement;
import com.company.product.api.services.productusage.ProductUsageManagementException;
import com.company.product.api.services.productusage.dto.EncodedProductUsageBundleDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.productusage.core.ProductUsageService;
import com.company.product.services.productusage.core.call.CreateEncodedProductUsageBundleResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
public @RemotingApiAction(ProductUsageManagement.class) class ProductUsageFacade implements ProductUsageManagement {

    @Autowired
    ProductUsageService productUsageService;

    @RemotingApiMethod(isMasterTenantAllowed=true)
    @Secured({"PERMISSION_SEND_USAGE_BUNDLE"})
    @Override
    public void markSendProductUsageBundleCompleted() throws ProductUsageManagementException{
        try {
            productUsageService.markSendProductUsageBundleCompleted();
        }
        catch(Exception e) {
            throw new ProductUsageManagementException(e);
        }
    }
    
    @RemotingApiMethod(isMasterTenantAllowed=true, disableBuffering=true)
    @Secured({"PERMISSION_SEND_USAGE_BUNDLE"})
    @Override
    public EncodedProductUsageBundleDto createEncodedProductUsageBundle() throws ProductUsageManagementException{
        try {
            CreateEncodedProductUsageBundleResponse response = productUsageService.createEncodedProductUsageBundle();
            // A null service response is passed on as a null DTO rather than as an error.
            if (response == null) {
                return null;
            }
            
            // Copies only the contents and the key into the transport DTO.
            return new EncodedProductUsageBundleDto()
                    .setBundleFileContents(response.getBundleFileContents())
                    .setKey(response.getKey());
        }
        catch(Throwable t) {
            throw new ProductUsageManagementException(t);
        }
    }
    
}
