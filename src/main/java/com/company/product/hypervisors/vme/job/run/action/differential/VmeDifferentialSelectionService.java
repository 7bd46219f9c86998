/*
 * Chooses the differential mode for VME jobs by passing the request, with the "vme" key, to the
 * shared selectDifferentialMode. The request is cast to VmeGetDifferentialModeRequest, so any
 * other request subtype throws ClassCastException before selection begins.
 */
package com.company.product.hypervisors.vme.job.run.action.differential;

import com.company.product.hypervisors.vme.job.run.action.differential.call.VmeGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.AbstractDifferentialSelectionService;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import org.springframework.stereotype.Service;

@Service
public class VmeDifferentialSelectionService extends AbstractDifferentialSelectionService {

    @Override public GetDifferentialModeResponse getDifferentialMode(final AbstractGetDifferentialModeRequest sourceRequest) {
        return selectDifferentialMode((VmeGetDifferentialModeRequest) sourceRequest, "vme");
    }

}
