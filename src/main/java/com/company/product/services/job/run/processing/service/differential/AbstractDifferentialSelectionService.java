package com.company.product.services.job.run.processing.service.differential;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import java.util.List;

/**
 * Base for the per-hypervisor services that choose the differential tracking of a data copy from
 * the requested tracking, the licenses held and the errors of earlier attempts.
 */
public abstract class AbstractDifferentialSelectionService {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected LicensingService licensingService;

    public abstract GetDifferentialModeResponse getDifferentialMode(AbstractGetDifferentialModeRequest request);

    /**
     * True when the last plugin call failed on the hypervisor's change tracking.
     */
    protected boolean isCbtErrorOnLastCall(List<ExtendedCallResult.REASON> errorHistory) {
        return errorHistory != null && !errorHistory.isEmpty()
                && ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR.equals(errorHistory.get(errorHistory.size() - 1));
    }
}
