package com.company.product.hypervisors.physical.ict.operation;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.AbstractBackupCollectJobIctChangesOperation;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Physical machine checks of the source objects of a backup job: the source machine, the
 * repository it is backed up to, and the protection support of the items it sits on; and the
 * backup that a recovery or flash boot to VMware brings back.
 */
@Component("PhysicalCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractBackupCollectJobIctChangesOperation {

    public CollectJobIctChangesOperation() {
        super(true);
    }

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return PhysicalConstants.TYPE.class;
    }

    /**
     * A recovery or flash boot checks the backup it brings back in place of the machine.
     */
    @Override
    protected List<CheckResult> checkSourceObject(RunIctOnSourceObjectRequest request, RunIctOnSourceObjectResponse response,
            Job job, SourceObject sourceObject) throws Exception {
        if (job.getType() != Job.TYPE.RECOVERY_VMS && job.getType() != Job.TYPE.FLASH_BOOT) {
            return super.checkSourceObject(request, response, job, sourceObject);
        }
        return CollectionUtils.arl(
                updateSourceBo(job, sourceObject.getSourceVid(), request.getActivity(), response),
                checkRecovery(request.getReason(), request.getActivity(), response, sourceObject, job));
    }
}
