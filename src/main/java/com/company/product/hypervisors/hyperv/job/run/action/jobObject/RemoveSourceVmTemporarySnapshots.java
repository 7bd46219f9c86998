package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.run.processing.action.jobObject.AbstractRemoveSourceVmTemporarySnapshots;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RemoveSourceVmTemporarySnapshots.BEAN_NAME)
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class RemoveSourceVmTemporarySnapshots extends AbstractRemoveSourceVmTemporarySnapshots {

    public static final String BEAN_NAME = "HypervRemoveSourceVmTemporarySnapshots";

    @Override
    protected HasTypeId getSnapshotType() {
        return HypervConstants.TYPE.HYPERV_SNAPSHOT;
    }
}
