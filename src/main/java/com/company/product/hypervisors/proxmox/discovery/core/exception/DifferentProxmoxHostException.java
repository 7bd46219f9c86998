package com.company.product.hypervisors.proxmox.discovery.core.exception;

/**
 * The address now leads to another Proxmox VE host or cluster than the one added.
 */
public class DifferentProxmoxHostException extends Exception {

}
