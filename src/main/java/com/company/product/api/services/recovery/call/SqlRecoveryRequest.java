package com.company.product.api.services.recovery.call;

/**
 * Parameters of a request to sql recovery.
 */
public class SqlRecoveryRequest {


}
