/*
 * Exposes the master-tenant HTTP proxy incompatibility check as a remoting API action. Licence,
 * permission and tenant annotations gate the call, HttpProxyClientService does the work, and any
 * failure, checked or not, is rethrown wrapped in MspManagementException.
 */
package com.company.product.services.msp.httpproxy.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.httpproxy.HttpProxyManagement;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.msp.httpproxy.core.HttpProxyClientService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(HttpProxyManagement.class)
public class HttpProxyFacade implements HttpProxyManagement {

    @Autowired
    private HttpProxyClientService httpProxyClientService;

    /**
     * The remoting flags refuse ordinary tenant callers and accept the master tenant, so this
     * check is answered only for the master.
     */
    @Override
    @RemotingApiMethod(isTenantAllowed = false, isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
    @Secured("PERMISSION_MANAGE_MSP")
    public boolean isIncompatibilityWithMasterTenant() throws MspManagementException {
        try {
            return httpProxyClientService.isIncompatibilityWithMasterTenant();
        } catch (Throwable t) {
            throw new MspManagementException(t);
        }
    }

}
