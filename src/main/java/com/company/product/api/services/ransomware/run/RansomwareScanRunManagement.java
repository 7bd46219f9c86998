package com.company.product.api.services.ransomware.run;

import com.company.product.api.services.ransomware.run.dto.RansomwareScanRunRequest;

/**
 * Remote API of ransomware scan runs.
 */
public interface RansomwareScanRunManagement {

    void run(RansomwareScanRunRequest request) throws RansomwareScanRunException;
}
