package com.company.product.hypervisors.physical.ict.operation;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.ict.integration.AbstractBackupCollectJobIctChangesOperation;

import org.springframework.stereotype.Component;

/**
 * Physical machine checks of the source objects of a backup job: the source machine, the
 * repository it is backed up to, and the protection support of the items it sits on.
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
}
