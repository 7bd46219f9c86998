package com.company.product.hypervisors.physical.bmr.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether the update information holds a bootable media image for this product version, and if
 * so its download link and checksum; otherwise why not.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckBmrIsoMapResponse {

    public enum RESULT {
        OK,
        FAILED
    }

    private RESULT result;
    private String url;
    private String checkSum;
    private String failedReason;
}
