package com.company.product.api.services.recovery.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to file system.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileSystemRequest {

    private FileSystemInfoRequest[] fileSystemInfoRequests;
}
