package com.company.product.services.transporter.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether a transporter key was found on the host, and the key (hex).
 */
@Setter
@Getter
@Accessors(chain = true)
public class DetectTransporterKeyOnHostResponse {
    private boolean presentOnHost;
    private String key;
}
