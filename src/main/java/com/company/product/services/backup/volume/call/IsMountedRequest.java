package com.company.product.services.backup.volume.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Request to check whether the volumes of an Amazon EBS repository are mounted on its transporter.
 */
@Data
@Accessors(chain = true)
public class IsMountedRequest {
    private String host;
    private String keyMaterial;
    private String userName;
    private Integer sshPort;
    private Boolean encrypted;
}
