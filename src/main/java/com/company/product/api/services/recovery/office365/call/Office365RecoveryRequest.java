package com.company.product.api.services.recovery.office365.call;

/**
 * Parameters of a request to office365 recovery.
 */
public class Office365RecoveryRequest {


}
