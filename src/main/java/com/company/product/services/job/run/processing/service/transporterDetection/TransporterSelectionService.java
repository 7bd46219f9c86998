package com.company.product.services.job.run.processing.service.transporterDetection;

import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;

/**
 * Hypervisor-specific transporter selection, looked up per hypervisor type through the integration
 * locator.
 */
public interface TransporterSelectionService {

    /**
     * Probes the eligible transporters against the job's hosts and against each other.
     */
    TransporterDetectionResponse detectTransporters(DetectTransportersRequest request) throws TransporterSelectionException;

    /**
     * Locks again the source and target transporters that a previous run of the job object used.
     */
    SelectAndLockTransportersResponse selectAndLockTransportersAgain(SelectAndLockTransportersAgainRequest request);
}
