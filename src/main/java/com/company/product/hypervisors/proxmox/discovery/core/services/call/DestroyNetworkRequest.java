package com.company.product.hypervisors.proxmox.discovery.core.services.call;

/**
 * Request type of NetworkService.destroyNetwork; Proxmox networks are not managed by the product, so
 * it carries nothing.
 */
public class DestroyNetworkRequest {
}
