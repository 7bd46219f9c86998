package com.company.product.hypervisors.nutanix.transporter.core.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Annotation stored as JSON on the transporter disk image in the Nutanix image service: the
 * product version the image was made for and the checksum of the image file.
 */
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class NutanixTransporterDiskImageMetadata {

    private String version;

    private String imageChecksum;
}
