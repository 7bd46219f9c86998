package com.company.product.api.services.ransomware.run;

import com.company.product.api.services.ransomware.run.dto.RansomwareScanRunRequest;

public interface RansomwareScanRunManagement {

    void run(RansomwareScanRunRequest request) throws RansomwareScanRunException;
}
