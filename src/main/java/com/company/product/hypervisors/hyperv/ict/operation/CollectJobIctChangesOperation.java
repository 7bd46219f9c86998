package com.company.product.hypervisors.hyperv.ict.operation;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Hyper-V checks of the source objects of backup and replication jobs: the source VM, the
 * repository a backup writes to, and the protection support of the hypervisor items the VM sits on.
 */
@Component("HypervCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            if (!(sourceObjectParent instanceof Job)) {
                throw new FeatureNotSupportedException();
            }
            Job job = (Job) sourceObjectParent;
            SourceObject sourceObject = request.getSourceObject();
            List<CheckResult> checkResultList;
            switch (job.getType()) {
                case BACKUP:
                    checkResultList = CollectionUtils.arl(
                            updateSourceItem(toCheckRequest(request), response),
                            checkBackup(request.getReason(), request.getActivity(), response, sourceObject, job),
                            checkUnsupportedProtectionAlarm(request.getReason(), request.getActivity(), response, job, sourceObject));
                    break;
                case REPLICATION:
                    checkResultList = CollectionUtils.arl(
                            updateSourceItem(toCheckRequest(request), response),
                            checkUnsupportedProtectionAlarm(request.getReason(), request.getActivity(), response, job, sourceObject));
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
            }
            postprocessCheckResponse(response, checkResultList);
            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return HypervConstants.TYPE.class;
    }
}
