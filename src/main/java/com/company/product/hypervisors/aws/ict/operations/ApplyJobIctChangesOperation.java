package com.company.product.hypervisors.aws.ict.operations;

import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.integration.AbstractListedItemsApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Applies the ICT changes found for AWS jobs and site recovery actions. AWS jobs list their
 * instances one by one; the modification events found by the check (new disks, migrated replicas)
 * are handled.
 */
@Component("AwsApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractListedItemsApplyJobIctChangesOperation {

    public ApplyJobIctChangesOperation() {
        super("AWS");
    }

    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modifications)
            throws IctServiceException {
        applyModifications(modifications);
    }
}
