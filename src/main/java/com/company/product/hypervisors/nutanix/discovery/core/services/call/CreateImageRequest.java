package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.core.progress.ProgressListener;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Creates a disk image in the image service of a cluster, in the given storage container. The
 * image is either uploaded from the local file or fetched by the cluster from the URL.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateImageRequest {

    private NutanixDiscoveryItem discoveryItem;

    private String imageName;

    private String description;

    private String storageContainerUuid;

    /** Where the cluster downloads the image from when it is not uploaded. */
    private String diskUrl;

    private String diskChecksum;

    /** The local image file, uploaded when uploadFile is set. */
    private File imageFile;

    private boolean uploadFile;

    private ProgressListener progressListener;
}
