package com.company.product.services.licensing.jobStatus;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.licensing.jobStatus.model.SupportData;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and removes the stored licensing statuses of the jobs of the current tenant.
 */
@Service
public class LicensingJobStatusService {

    @Autowired
    private GenericResolver gr;

    /**
     * The status of the job, or null when none is stored.
     */
    @Transactional(readOnly = true)
    public LicensingJobStatus getFor(Job job) throws LicensingJobStatusServiceException {
        try {
            return gr.getSingleByAttribute(LicensingJobStatus.class, null, "jobId", job.getId());
        } catch (Throwable t) {
            throw new LicensingJobStatusServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeFor(Long jobId) throws LicensingJobStatusServiceException {
        try {
            gr.removeByAttribute(LicensingJobStatus.class, null, "jobId", jobId);
        } catch (Throwable t) {
            throw new LicensingJobStatusServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public SupportData getSupportData() {
        return new SupportData(new ArrayList<>(gr.getAll(LicensingJobStatus.class)));
    }
}
