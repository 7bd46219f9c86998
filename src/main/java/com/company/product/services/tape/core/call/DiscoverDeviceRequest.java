package com.company.product.services.tape.core.call;

import com.company.product.services.tape.device.library.core.call.AbstractTapeLibraryRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Base of the requests that discover one tape device.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverDeviceRequest extends AbstractTapeLibraryRequest {

    /**
     * When true, a detached device is discovered as well.
     */
    private boolean ignoreDetached;
}
