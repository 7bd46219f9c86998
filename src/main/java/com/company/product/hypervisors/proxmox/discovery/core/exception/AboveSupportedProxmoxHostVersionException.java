package com.company.product.hypervisors.proxmox.discovery.core.exception;

/**
 * The Proxmox VE host is newer than the supported versions.
 */
public class AboveSupportedProxmoxHostVersionException extends Exception {

}
