package com.company.product.api.services.recovery.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to check paths.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckPathsRequest {

    private String sessionUuid;
    private List<String> paths;
}
