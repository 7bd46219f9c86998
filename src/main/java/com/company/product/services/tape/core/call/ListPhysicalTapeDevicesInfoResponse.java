package com.company.product.services.tape.core.call;

import com.company.product.services.tape.core.dto.PhysicalTapeLibraryChangerInfoDto;
import com.company.product.services.tape.core.dto.PhysicalTapeStandaloneDriveInfoDto;

import java.util.List;

/**
 * The tape devices a transporter sees: standalone drives, and library changers with their drives.
 */
public class ListPhysicalTapeDevicesInfoResponse {

    private final List<PhysicalTapeStandaloneDriveInfoDto> drives;
    private final List<PhysicalTapeLibraryChangerInfoDto> changers;

    public ListPhysicalTapeDevicesInfoResponse(List<PhysicalTapeStandaloneDriveInfoDto> drives,
            List<PhysicalTapeLibraryChangerInfoDto> changers) {
        this.drives = drives;
        this.changers = changers;
    }

    public List<PhysicalTapeStandaloneDriveInfoDto> getDrives() {
        return drives;
    }

    public List<PhysicalTapeLibraryChangerInfoDto> getChangers() {
        return changers;
    }
}
