package com.company.product.hypervisors.azure.discovery.core.util;

import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The inventory of a storage account, as discovered or as stored.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AzureDiscoveryContext {

    private List<AzureBlobContainer> azureBlobContainers;
}
