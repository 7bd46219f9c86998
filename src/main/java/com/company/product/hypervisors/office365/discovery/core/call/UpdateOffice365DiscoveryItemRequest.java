package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * New settings for an existing Office 365 discovery item. A null secret or password keeps the
 * stored one.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateOffice365DiscoveryItemRequest extends CreateOffice365DiscoveryItemRequest {

    private Office365DiscoveryItem discoveryItem;
}
