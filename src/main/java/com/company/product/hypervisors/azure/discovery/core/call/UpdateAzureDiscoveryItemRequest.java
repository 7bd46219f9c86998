package com.company.product.hypervisors.azure.discovery.core.call;

import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * New settings for a stored storage account.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateAzureDiscoveryItemRequest {

    private AzureDiscoveryItem discoveryItem;

    private String name;

    private String storageAccount;

    private String tenantId;

    private String clientId;

    private String clientSecret;
}
