package com.company.product.services.tape.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A drive of a tape library as a transporter sees it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalTapeLibraryDriveInfoDto {

    private String uuid;
    private String path;
    private Integer index;
    private String deviceName;
    private String scsiAddress;
    private String serialNumber;
}
