package com.company.product.hypervisors.vcloud.ict.operation;

import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.services.ict.integration.AbstractBackupCollectJobIctChangesOperation;

import org.springframework.stereotype.Component;

/**
 * vCloud checks of the source objects of a backup job: the source VM and the repository it is backed
 * up to.
 */
@Component("VcloudCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractBackupCollectJobIctChangesOperation {

    public CollectJobIctChangesOperation() {
        super(false);
    }

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return VcloudConstants.TYPE.class;
    }
}
