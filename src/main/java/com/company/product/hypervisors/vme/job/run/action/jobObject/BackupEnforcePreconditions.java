/*
 * Registers the VME backup precondition step as a prototype-scoped Spring bean under a fixed name,
 * so each lookup gets a new instance, and takes all of its behaviour from the generic backup
 * precondition base class.
 */
package com.company.product.hypervisors.vme.job.run.action.jobObject;

import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

    public static final String BEAN_NAME = "VmeBackupEnforcePreconditionsAfterLock";
}
