package com.company.product.services.backup.volume.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The total size, chunk size and type of the EBS volumes of a repository, in bytes.
 */
@Data
@Accessors(chain = true)
public class GetVolumeInfoResponse {
    private long externalCapacity;
    private long externalChunkSize;
    private String volumeType;
}
