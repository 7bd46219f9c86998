package com.company.product.api.services.recovery.call;

/**
 * Parameters of a request to nas recovery.
 */
public class NasRecoveryRequest {


}
