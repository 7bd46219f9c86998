package com.company.product.hypervisors.nutanix.ict;

import com.company.product.hypervisors.nutanix.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.nutanix.ict.operation.CollectJobIctChangesOperation;
import com.company.product.services.ict.integration.AbstractListedItemsIctServiceIntegration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * ICT integration of Nutanix AHV backup jobs: the Nutanix collect and apply operations run through
 * the shared utility service.
 */
@Service
public class NutanixIctIntegration extends AbstractListedItemsIctServiceIntegration {

    @Autowired
    public NutanixIctIntegration(@Qualifier("NutanixCollectJobIctChangesOperation") CollectJobIctChangesOperation collectJobIctChangesOperation,
            @Qualifier("NutanixApplyJobIctChangesOperation") ApplyJobIctChangesOperation applyJobIctChangesOperation) {
        super("Nutanix AHV", "Nutanix AHV ICT check service", collectJobIctChangesOperation, applyJobIctChangesOperation);
    }
}
