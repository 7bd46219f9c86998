package com.company.product.services.tape.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A standalone tape drive as a transporter sees it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalTapeStandaloneDriveInfoDto {

    private String uuid;
    private String path;
    private String deviceName;
    private String address;
    private String serialNumber;
}
