package com.company.product.services.tape.core.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The media changer of a tape library as a transporter sees it, with the library's drives.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalTapeLibraryChangerInfoDto {

    private String uuid;
    private String path;
    private String deviceName;
    private String scsiAddress;
    private String serialNumber;
    private List<PhysicalTapeLibraryDriveInfoDto> drives;
}
