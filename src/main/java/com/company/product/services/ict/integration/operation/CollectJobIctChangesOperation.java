package com.company.product.services.ict.integration.operation;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.inventory.core.InventoryUtils;

import org.springframework.stereotype.Component;

/**
 * The check of source objects that are backup objects: a job run can use the backup only while it
 * still exists.
 */
@Component("DefaultCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            String sourceVid = request.getSourceObject().getSourceVid();
            BackupObject backupObject = InventoryUtils.get(gr, sourceVid);
            if (backupObject == null) {
                alerter.l7warn("services.ict.source.backup.not.found", sourceVid, request.getReason());
                response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_DOES_NOT_EXIST);
                if (IctService.REASON.JOB_RUN.equals(request.getReason())) {
                    response.setRun(RunIctOnSourceObjectResponse.RUN.FAIL).setRetry(RunIctOnSourceObjectResponse.RETRY.PROHIBITED);
                }
            }
            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return ResourceConstants.TYPE.class;
    }
}
