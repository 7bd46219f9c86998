package com.company.product.hypervisors.nas.job.run.action.jobObject;

import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The checks of a file share of a NAS backup job after its resources are locked: the NAS ICT check
 * of the share, then the target repository and backup.
 */
@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

    public static final String BEAN_NAME = "NasBackupEnforcePreconditionsAfterLock";
}
