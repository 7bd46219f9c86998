package com.company.product.services.flr.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to close a recovery session whose context the caller already holds.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CloseContextRequest<C> extends AbstractCloseRequest {
    private C explicitContext;
}
