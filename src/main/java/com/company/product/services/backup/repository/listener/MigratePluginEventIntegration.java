/*
 * Turns plugin event requests about backup migration into PluginEventHolders: createEvent maps the
 * request ID through convertEventId, then builds the matching BackupMigrationError event inside
 * gr.readInNew, run as the request's account. The mapping folds several plugin error IDs onto
 * bm012–bm018, with null and unlisted IDs going to bm012. createEventWithParams loads the
 * repository from the savepoint and reattaches the backup object; some event types also need a
 * transporter or a repository chosen through a RoleHint. A null holder is logged through the
 * request's alerter and still returned.
 */
package com.company.product.services.backup.repository.listener;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError12;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError13;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError14;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError15;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError16;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError17;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError18;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.processing.action.jobObject.events.EventEmpty;
import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;
import com.company.product.services.plugin.core.integration.PluginEventHolderImpl;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;

import java.util.Arrays;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class MigratePluginEventIntegration extends AbstractPluginEventIntegration {

    @Override
    public PluginEventHolder createEvent(final CreateEventRequest request) {
        // One-element array so the nested lambdas can pass the built holder back out.
        final PluginEventHolder[] holder = {null};

        // The ID is converted before entering the read block; the request's own ID is still passed
        // along as originalId.
        final NotificationService.ID id = convertEventId(request.getId());

        // The parameters are cast to MigrateEventParameters; a request carrying another parameter
        // type fails this cast inside the lambda.
        runAsService.runAsNoException(() -> gr.readInNew(() -> holder[0]=
                        createEventWithParams(request.getId(), id,request.getHints(), request.getException(),
                        (MigrateEventParameters) request.getEventParameters(), request.getPluginEventListener()))
                , request.getAccountInfo());
        // Covers the null return from createEventWithParams, for example a request without a
        // savepoint.
        if (holder[0] == null) {
            request.getAlerter().l7error("services.plugin.invalid.event.created",
                    new Object[]{request.toString()});
        }
        return holder[0];
    }

    @Override
    protected NotificationService.ID convertEventId(NotificationService.ID id) {
        if (id == null)
            return NotificationService.ID.bm012;

        switch (id) {
            case empty:
                return NotificationService.ID.empty;
            case error6:
                return NotificationService.ID.bm015;
            case error7:
                return NotificationService.ID.bm016;
            case error13:
            case error12:
                return NotificationService.ID.bm017;
            case error16:
                return NotificationService.ID.bm013;
            case error18:
                return NotificationService.ID.bm014;
            case error135:
                return NotificationService.ID.bm018;
            default:
                return NotificationService.ID.bm012;
        }
    }

    PluginEventHolder createEventWithParams(final NotificationService.ID originalId,
                                            final NotificationService.ID id,
                                            Hint[] hints,
                                            @N final Exception exception,
                                            final MigrateEventParameters eventParameters,
                                            PluginEventListener eventListener) {
        // Without a savepoint there is no actual repository ID to load, so null is returned and
        // createEvent logs the request as invalid.
        if (eventParameters == null || eventParameters.getSavepoint() == null ) {
            return null;
        }

        // A null hints array becomes empty and null entries are dropped, so getRepository can call
        // getClass on every candidate; an empty array makes role-dependent events fail there.
        hints = hints == null ? new Hint[0]
                : Arrays.stream(hints).filter(Objects::nonNull).toArray(Hint[]::new);

        // Severity is ERROR for every ID, including the empty event.
        final NotificationService.SEVERITY severity = NotificationService.SEVERITY.ERROR;
        final BackupObject bo = gr.reattach(eventParameters.getBackupObject());
        final BackupRepository br = gr.get(BackupRepository.class,
                eventParameters.getSavepoint().getActualRepositoryId());

        final AbstractEvent event;

        switch (id) {
            case empty: {
                event = new EventEmpty();
                break;
            }
            case bm012: {
                // exception may be null, so bm012 then carries a null message.
                event = new BackupMigrationError12(br, bo, exception != null ? exception.getMessage() : null);
                break;
            }
            case bm013: {
                event = new BackupMigrationError13(br, bo, getTransporter(eventParameters, hints));
                break;
            }
            case bm014: {
                event = new BackupMigrationError14(br, bo);
                break;
            }
            case bm015: {
                event = new BackupMigrationError15(br, bo, getTransporter(eventParameters, hints),
                        getRepository(eventParameters, hints));
                break;
            }
            case bm016: {
                event = new BackupMigrationError16(br, bo, getTransporter(eventParameters, hints),
                        getRepository(eventParameters, hints));
                break;
            }
            case bm017: {
                event = new BackupMigrationError17(br, bo, getTransporter(eventParameters, hints));
                break;
            }
            case bm018: {
                event = new BackupMigrationError18(br, bo, getRepository(eventParameters, hints));
                break;
            }
            // Reachable only for IDs convertEventId never produces, since this package-visible
            // method can be called with an ID directly.
            default:
                throw new FeatureNotSupportedException("unknown event ID " + id);
        }
        // The holder keeps both the original and the converted ID; the role comes from the
        // filtered hints.
        return new PluginEventHolderImpl(originalId, id, severity, event, eventListener)
                .setRole(PluginEventHolderImpl.findRole(hints));
    }

    /**
     * Picks the repository an event refers to from the first hint whose class is exactly RoleHint:
     * SOURCE gives the savepoint's actual repository, the same one createEventWithParams loads;
     * TARGET looks up the target storage VID in inventory and reattaches it. A missing hint or any
     * other role throws FeatureNotSupportedException.
     */
    private BackupRepository getRepository(MigrateEventParameters params, Hint[] hints) {
        Hint hint = null;
        for (Hint candidate : hints) {
            // Exact class equality, so a subclass of RoleHint does not match.
            if (candidate.getClass().equals(RoleHint.class)) {
                hint = candidate;
                break;
            }
        }
        if (hint == null) {
            throw new FeatureNotSupportedException("transporter role hint is absent");
        }

        NotificationService.JOB_ROLE role = ((RoleHint)hint).getRole();

        BackupRepository backupRepository;
        switch (role) {
            case SOURCE: {
                backupRepository = gr.get(BackupRepository.class,
                        params.getSavepoint().getActualRepositoryId());
                break;
            }
            case TARGET: {
                backupRepository = gr.reattach((BackupRepository) InventoryUtils.get(gr, params.getTargetStorageVid()));
                break;
            }
            default: {
                throw new FeatureNotSupportedException("unknown direction " + role);
            }
        }
        return backupRepository;
    }
}
