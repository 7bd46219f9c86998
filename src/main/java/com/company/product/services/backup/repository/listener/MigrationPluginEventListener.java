package com.company.product.services.backup.repository.listener;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.plugin.core.integration.AbstractPluginEventListener;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

/**
 * Turns the events that the plugin reports while migrating a backup into product events, with the
 * migration's parameters.
 */
public class MigrationPluginEventListener extends AbstractPluginEventListener {

    private final MigrateEventParameters eventParameters;

    public MigrationPluginEventListener(EventConstants.SOURCE defaultSource, EventConstants.ACTIVITY activity,
                                        PluginEventIntegration integration, Alerter alerter, AccountInfo accountInfo,
                                        Savepoint savepoint, BackupObject backupObject, String targetStorageVid,
                                        TransporterHost sourceTransporter, TransporterHost targetTransporter,
                                        EventJobInfo parentJobInfo) {
        super(defaultSource, integration, alerter, accountInfo);
        this.eventParameters = new MigrateEventParameters(savepoint, backupObject, targetStorageVid, sourceTransporter,
                targetTransporter, activity);
        // A migration started by a job reports under that job; otherwise under the caller's job, if any.
        if (parentJobInfo != null) {
            this.parentJobInfo = parentJobInfo;
        }
    }

    @Override
    protected EventParameters getEventParameters() {
        return eventParameters;
    }
}
