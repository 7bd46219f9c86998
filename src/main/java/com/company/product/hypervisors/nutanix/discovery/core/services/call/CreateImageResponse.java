package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Outcome of an image creation: whether it succeeded and the id of the vmdisk that backs the
 * image, which new VMs clone.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateImageResponse {

    private boolean success;

    private String vmDiskId;
}
