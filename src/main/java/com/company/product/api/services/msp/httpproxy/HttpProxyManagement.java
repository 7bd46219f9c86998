package com.company.product.api.services.msp.httpproxy;

import com.company.product.api.services.msp.MspManagementException;

public interface HttpProxyManagement {

    boolean isIncompatibilityWithMasterTenant() throws MspManagementException;
}
