/*
 * Failback-only job object action that, for restores to the original location, checks through
 * ProxmoxFailbackValidationService that the original VM's storage is enabled. It skips when the
 * location is not the original one, or when the source object's target vid is null or missing from
 * inventory. Any exception, including an unsupported job type, is reported and returned as a
 * non-retryable failure with its message as the reason.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject;

import com.company.product.hypervisors.proxmox.job.run.action.ProxmoxFailbackValidationService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.Job.TYPE;
import com.company.product.services.job.management.core.model.JobOptions.TARGET_LOCATION_TYPE;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailbackValidateSourceVmStorage.BEAN_NAME)
@Scope("prototype")
public class FailbackValidateSourceVmStorage extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "ProxmoxFailbackValidateSourceVmStorage";

    @Autowired
    private ProxmoxFailbackValidationService proxmoxFailbackValidationService;

    private static final Set<TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(TYPE.REPLICA_FAILBACK);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // Restores to any other location type need no storage check and are skipped.
            if (job.getJobOptions().getTargetLocationType() != TARGET_LOCATION_TYPE.ORIGINAL_LOCATION) {
                return RunJobObjectActionResponse.skipped();
            }
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            // The target vid of the failback source object names the original VM to restore onto.
            String sourceVmVid = sourceObject.getTargetVid();
            if ((sourceVmVid == null) || (InventoryUtils.get(gr, sourceVmVid) == null)) {
                return RunJobObjectActionResponse.skipped();
            }
            // A failed check is expected to throw, which leads to the catch below; a normal return
            // counts as success.
            proxmoxFailbackValidationService.validateSourceVmStorageEnabled(job, sourceVmVid);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Failures here are not retryable, unlike the bitmap cleanup in
            // FailbackValidateSourceVm.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false).setReason(t.getMessage());
        }
    }

}
