package com.company.product.hypervisors.nutanix.ict.operation;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.ict.integration.AbstractBackupCollectJobIctChangesOperation;

import org.springframework.stereotype.Component;

/**
 * Nutanix AHV checks of the source objects of a backup job: the source VM, the repository it is
 * backed up to, and the protection support of the hypervisor items it sits on.
 */
@Component("NutanixCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractBackupCollectJobIctChangesOperation {

    public CollectJobIctChangesOperation() {
        super(true);
    }

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return NutanixConstants.TYPE.class;
    }
}
