package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.licensing.core.LicensingService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After a NAS backup run, whose licence use depends on the size of the data it backed up, has the
 * job's licence use counted again and every job checked against the licence.
 */
@Component(CheckNasLicenseCompliance.BEAN_NAME)
@Scope("prototype")
public class CheckNasLicenseCompliance extends AbstractJobAction implements SupportsPostRun {

    public static final String BEAN_NAME = "CheckNasLicenseCompliance";

    @Autowired
    private LicensingService licensingService;

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            licensingService.checkJobLicenseCompliance(request.getContext().getJob().getId());
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
