package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy;

/**
 * Sizes of the transporter VMs deployed to Nutanix clusters.
 */
public final class NutanixTransporterDeploymentConstants {

    /**
     * Memory of a transporter VM, in MB.
     */
    public static final Long DEFAULT_TRANSPORTER_VM_MEMORY = 4096L;

    /**
     * Smallest size of the system disk of a transporter VM, in bytes (32 GiB); the disk cloned from
     * the image grows to it.
     */
    public static final Long DEFAULT_TRANSPORTER_VM_DISK_SIZE = 32L * 1024L * 1024L * 1024L;

    private NutanixTransporterDeploymentConstants() {
    }
}
