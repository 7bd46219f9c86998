package com.company.product.hypervisors.proxmox.transporter.core.integration.deploy;

/**
 * Failure to deploy, upgrade, remove or key a transporter on a Proxmox host.
 */
public class ProxmoxTransporterDeploymentServiceException extends Exception {

    public ProxmoxTransporterDeploymentServiceException(String message) {
        super(message);
    }

    public ProxmoxTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }

    public ProxmoxTransporterDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
