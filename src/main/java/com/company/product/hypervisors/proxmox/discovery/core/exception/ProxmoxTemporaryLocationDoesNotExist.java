package com.company.product.hypervisors.proxmox.discovery.core.exception;

/**
 * The temporary location set for the host does not exist on it.
 */
public class ProxmoxTemporaryLocationDoesNotExist extends Exception {

}
