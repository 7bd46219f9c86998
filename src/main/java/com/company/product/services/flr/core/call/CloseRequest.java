package com.company.product.services.flr.core.call;

/**
 * Request to close a recovery session found by its uuid.
 */
public class CloseRequest extends AbstractCloseRequest {
}
