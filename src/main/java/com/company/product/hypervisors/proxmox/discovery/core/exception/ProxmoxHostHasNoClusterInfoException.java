package com.company.product.hypervisors.proxmox.discovery.core.exception;

/**
 * The host was added as a cluster but has no cluster information.
 */
public class ProxmoxHostHasNoClusterInfoException extends Exception {

}
