package com.company.product.api.services.recovery.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * File recover path objects, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileRecoverPathObjects {

    private Integer type;
    private String path;
}
