package com.company.product.hypervisors.proxmox.discovery.core.services.call;

/**
 * Request type of NetworkService.createNetwork; Proxmox networks are not managed by the product, so
 * it carries nothing.
 */
public class CreateNetworkRequest {
}
