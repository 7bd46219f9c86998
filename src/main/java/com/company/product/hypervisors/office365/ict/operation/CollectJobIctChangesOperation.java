package com.company.product.hypervisors.office365.ict.operation;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.services.ict.integration.AbstractBackupCollectJobIctChangesOperation;

import org.springframework.stereotype.Component;

/**
 * Microsoft 365 checks of the source objects of a backup job: the source item and the repository it
 * is backed up to.
 */
@Component("Office365CollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractBackupCollectJobIctChangesOperation {

    public CollectJobIctChangesOperation() {
        super(false);
    }

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return Office365Constants.TYPE.class;
    }
}
