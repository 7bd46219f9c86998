package com.company.product.services.backup.repository.listener;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the events of a backup migration refer to: the backup and savepoint being migrated, the
 * target repository and the transporters on both sides. A migration runs outside any job.
 */
@Getter
@AllArgsConstructor
public class MigrateEventParameters implements EventParameters {
    private final Savepoint savepoint;
    private final BackupObject backupObject;
    private final String targetStorageVid;
    private final TransporterHost sourceTransporter;
    private final TransporterHost targetTransporter;
    private final EventConstants.ACTIVITY jobActivity;

    @Override
    public Job getJob() {
        return null;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return backupObject == null ? null : backupObject.getHvType();
    }
}
