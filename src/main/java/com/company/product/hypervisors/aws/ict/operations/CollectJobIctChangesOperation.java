package com.company.product.hypervisors.aws.ict.operations;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * ICT check for AWS jobs and site recovery actions: the EC2 instance (or AMI) that a source object
 * names must still exist, and be reachable when the job runs.
 */
@Component("AwsCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            Identifiable parent = request.getSourceObjectParent();
            List<CheckResult> checkResults;

            if (parent instanceof Job) {
                switch (((Job) parent).getType()) {
                    case BACKUP:
                    case REPLICATION:
                        checkResults = CollectionUtils.arl(updateSourceItem(toCheckRequest(request), response),
                                checkSourceAccessible(request, response));
                        break;
                    default:
                        checkResults = CollectionUtils.arl(checkSourceExists(request));
                        break;
                }
            } else if (parent instanceof SiteRecoveryAction) {
                checkResults = CollectionUtils.arl(checkSourceExists(request));
            } else {
                throw new FeatureNotSupportedException();
            }

            postprocessCheckResponse(response, checkResults);
            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return AwsConstants.TYPE.class;
    }

    /**
     * A source that is found but unreachable fails a job run; the run may be retried once it is
     * reachable again.
     */
    private CheckResult checkSourceAccessible(RunIctOnSourceObjectRequest request, RunIctOnSourceObjectResponse response) {
        if (!IctService.REASON.JOB_RUN.equals(request.getReason()) || response.getRun() != RunIctOnSourceObjectResponse.RUN.NEUTRAL
                || request.isIgnoreParentEntityStateDuringIct()) {
            return null;
        }
        Identifiable sourceItem = InventoryUtils.get(gr, request.getSourceObject().getSourceVid());
        if (sourceItem instanceof com.company.product.services.core.model.Hierarchical
                && !((com.company.product.services.core.model.Hierarchical) sourceItem).isAccessible()) {
            return new CheckResult(RunIctOnSourceObjectResponse.RUN.FAIL, RunIctOnSourceObjectResponse.RETRY.NEUTRAL);
        }
        return null;
    }

    /**
     * For recoveries and site recovery: a source (backup, AMI, instance) that no longer exists
     * fails a job run for good.
     */
    private CheckResult checkSourceExists(RunIctOnSourceObjectRequest request) {
        if (!IctService.REASON.JOB_RUN.equals(request.getReason())) {
            return null;
        }
        SourceObject sourceObject = request.getSourceObject();
        if (sourceObject.getSourceVid() != null && InventoryUtils.get(gr, sourceObject.getSourceVid()) == null) {
            return new CheckResult(RunIctOnSourceObjectResponse.RUN.FAIL, RunIctOnSourceObjectResponse.RETRY.PROHIBITED);
        }
        return null;
    }
}
