package com.company.product.services.ict.integration;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.List;

/**
 * Checks the source objects of the backup jobs of a hypervisor: the source item, the repository it
 * is backed up to and, where its items sit on hypervisor items, their protection support. Other job
 * types are not supported unless a subclass checks them.
 */
public abstract class AbstractBackupCollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    private final boolean checkProtectionSupport;

    protected AbstractBackupCollectJobIctChangesOperation(boolean checkProtectionSupport) {
        this.checkProtectionSupport = checkProtectionSupport;
    }

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            if (!(sourceObjectParent instanceof Job)) {
                throw new FeatureNotSupportedException();
            }
            Job job = (Job) sourceObjectParent;
            postprocessCheckResponse(response, checkSourceObject(request, response, job, request.getSourceObject()));
            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * The results of the checks of a source object of the job, in the order they ran.
     */
    protected List<CheckResult> checkSourceObject(RunIctOnSourceObjectRequest request, RunIctOnSourceObjectResponse response,
            Job job, SourceObject sourceObject) throws Exception {
        if (job.getType() != Job.TYPE.BACKUP) {
            throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
        }
        List<CheckResult> checkResultList = CollectionUtils.arl(
                updateSourceItem(toCheckRequest(request), response),
                checkBackup(request.getReason(), request.getActivity(), response, sourceObject, job));
        if (checkProtectionSupport) {
            checkResultList.add(checkUnsupportedProtectionAlarm(request.getReason(), request.getActivity(), response, job, sourceObject));
        }
        return checkResultList;
    }
}
