package com.company.product.api.services.recovery.call;

/**
 * Parameters of a request to file level recovery.
 */
public class FileLevelRecoveryRequest {


}
