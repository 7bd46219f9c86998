package com.company.product.hypervisors.proxmox.discovery.core.exception;

/**
 * The Proxmox VE host is older than the supported versions.
 */
public class WrongProxmoxHostVersionException extends Exception {

}
