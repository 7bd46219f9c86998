package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.run.processing.action.jobObject.AbstractRemoveSourceVmTemporarySnapshots;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RemoveSourceVmTemporarySnapshots.BEAN_NAME)
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class RemoveSourceVmTemporarySnapshots extends AbstractRemoveSourceVmTemporarySnapshots {

    public static final String BEAN_NAME = "AwsRemoveSourceVmTemporarySnapshots";

    @Override
    protected HasTypeId getSnapshotType() {
        return AwsConstants.TYPE.AWS_EC2INSTANCE_SNAPSHOT;
    }
}
