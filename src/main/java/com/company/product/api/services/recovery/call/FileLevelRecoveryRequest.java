package com.company.product.api.services.recovery.call;

public class FileLevelRecoveryRequest {


}
