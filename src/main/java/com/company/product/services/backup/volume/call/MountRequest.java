package com.company.product.services.backup.volume.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Request to mount the volumes of an Amazon EBS repository on its transporter, over SSH.
 */
@Data
@Accessors(chain = true)
public class MountRequest {
    private String host;
    private String keyMaterial;
    private String userName;
    private Integer sshPort;
    private Boolean encrypted;
}
