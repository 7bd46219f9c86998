package com.company.product.services.deploy.smb.call.response;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether a Windows service is installed, and running.
 */
@Getter
@Setter
@Accessors(chain = true)
public class QueryServiceStatusResponse {
    private boolean installed;
    private boolean running;
}
