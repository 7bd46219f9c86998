package com.company.product.api.services.recovery.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to file system info.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileSystemInfoRequest {

    private String pathExcludeDriveLetter;
    private String driveUuid;
}
