package com.company.product.api.services.inventory.model;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.ResourceConstants;

import lombok.Getter;

@Getter
public class CredentialNodeDto extends InventoryNodeImpl {

    private final ApiConstants.CREDENTIAL_TYPE credentialType;

    public CredentialNodeDto(final ApiConstants.CREDENTIAL_TYPE credentialType) {
        super(ResourceConstants.TYPE.CREDENTIAL.toString());
        this.credentialType = credentialType;
    }
}
