package com.company.product.hypervisors.office365.ict.operation;

import com.company.product.hypervisors.office365.constants.Office365Constants;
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
 * Microsoft 365 checks of the source objects of a backup job: the source item and the repository it
 * is backed up to.
 */
@Component("Office365CollectJobIctChangesOperation")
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
            switch (job.getType()) {
                case BACKUP:
                    List<CheckResult> checkResultList = CollectionUtils.arl(
                            updateSourceItem(toCheckRequest(request), response),
                            checkBackup(request.getReason(), request.getActivity(), response, sourceObject, job));
                    postprocessCheckResponse(response, checkResultList);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
            }
            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return Office365Constants.TYPE.class;
    }
}
