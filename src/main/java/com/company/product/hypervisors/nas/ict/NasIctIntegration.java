package com.company.product.hypervisors.nas.ict;

import com.company.product.hypervisors.nas.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.nas.ict.operation.CollectJobIctChangesOperation;
import com.company.product.services.ict.integration.AbstractListedItemsIctServiceIntegration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * ICT integration of NAS file share jobs: the NAS collect and apply operations run through the
 * shared utility service.
 */
@Service
public class NasIctIntegration extends AbstractListedItemsIctServiceIntegration
{
    @Autowired
    public NasIctIntegration(@Qualifier("NasCollectJobIctChangesOperation") CollectJobIctChangesOperation collectJobIctChangesOperation,
            @Qualifier("NasApplyJobIctChangesOperation") ApplyJobIctChangesOperation applyJobIctChangesOperation)
    {
        super("NAS", "NAS ICT check service", collectJobIctChangesOperation, applyJobIctChangesOperation);
    }
}
