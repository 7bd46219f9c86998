package com.company.product.api.services.msp.httpproxy;

import com.company.product.api.services.msp.MspManagementException;

/**
 * Remote API of the MSP HTTP proxy.
 */
public interface HttpProxyManagement {

    boolean isIncompatibilityWithMasterTenant() throws MspManagementException;
}
