package com.company.product.api.services.recovery.call;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FileSystemRequest {

    private Map<?,?> fileSystemInfoRequests;
}
