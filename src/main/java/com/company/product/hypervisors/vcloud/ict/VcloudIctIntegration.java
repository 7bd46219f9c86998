package com.company.product.hypervisors.vcloud.ict;

import com.company.product.hypervisors.vcloud.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.vcloud.ict.operation.CollectJobIctChangesOperation;
import com.company.product.services.ict.integration.AbstractListedItemsIctServiceIntegration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * ICT integration of vCloud backup jobs: the vCloud collect and apply operations run through
 * the shared utility service.
 */
@Service
public class VcloudIctIntegration extends AbstractListedItemsIctServiceIntegration {

    @Autowired
    public VcloudIctIntegration(@Qualifier("VcloudCollectJobIctChangesOperation") CollectJobIctChangesOperation collectJobIctChangesOperation,
            @Qualifier("VcloudApplyJobIctChangesOperation") ApplyJobIctChangesOperation applyJobIctChangesOperation) {
        super("vCloud", "vCloud ICT check service", collectJobIctChangesOperation, applyJobIctChangesOperation);
    }
}
