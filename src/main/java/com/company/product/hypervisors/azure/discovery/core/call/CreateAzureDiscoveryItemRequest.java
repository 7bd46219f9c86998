package com.company.product.hypervisors.azure.discovery.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The settings of a storage account to add: its name and the app registration that reaches it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateAzureDiscoveryItemRequest {

    private String name;

    private String storageAccount;

    private String tenantId;

    private String clientId;

    private String clientSecret;
}
