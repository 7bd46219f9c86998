package com.company.product.api.services.recovery.office365.call;

public class Office365RecoveryRequest {


}
