/*
 * Unchecked exception raised when a NIC's VLAN tag cannot be applied to its target network.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.mapping;

public class ProxmoxVlanNotSupportedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ProxmoxVlanNotSupportedException(String message) {
        super(message);
    }
}
