package com.company.product.api.services.inventory.model;

import com.company.product.constants.ResourceConstants;

public class CertificateNodeDto extends InventoryNodeImpl {

    public CertificateNodeDto() {
        super(ResourceConstants.TYPE.CERTIFICATE.toString());
    }
}
