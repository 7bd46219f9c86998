package com.company.product.services.backup.volume.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Request to bring the volume setup of an Amazon EBS repository made by an older version up to date.
 */
@Data
@Accessors(chain = true)
public class FixOldRepositoryRequest {
    private String host;
    private String keyMaterial;
    private String userName;
    private Integer sshPort;
}
