package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Outcome of creating or finding a disk image: whether it succeeded and, on success, the image, the
 * vmdisk that backs it (which new VMs clone), its container and size.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateImageResponse {

    private boolean success;

    private String imageUuid;

    private String vmDiskId;

    private String storageContainerUuid;

    private Long vmDiskSize;

    public static CreateImageResponse success() {
        return new CreateImageResponse().setSuccess(true);
    }

    public static CreateImageResponse failed() {
        return new CreateImageResponse().setSuccess(false);
    }
}
