/*
 * Links plugin-raised events to BMR notifications. createEvent maps the plugin's generic id to a
 * BMR id. It then builds the matching event from the BmrEventParameters, the hints and a job type
 * descriptor, as the request's account and inside gr.readInNew, and wraps it in a holder with
 * ERROR severity. post takes a posted event that is not an EventEmpty and stores it as the last
 * event of the recovery session, which ephemeral data keeps under "BMR" and the session uuid. A
 * missing holder in either path is reported through the request's alerter and not thrown.
 */
package com.company.product.hypervisors.physical.bmr.core.integration;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError10;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError11;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError12;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError13;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError14;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError15;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError16;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError17;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError3;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError4;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError7;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError8;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError9;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrEventParameters;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.run.processing.action.jobObject.events.EventEmpty;
import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;
import com.company.product.services.plugin.core.integration.PluginEventHolderImpl;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;
import com.company.product.services.plugin.core.integration.call.PostEventRequest;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BmrPluginEventIntegration extends AbstractPluginEventIntegration {

    /**
     * Holds the RecoveryInfo of each BMR session under the key "BMR" and the session uuid; post
     * reads it to record the latest event.
     */
    @Autowired
    private EphemeralDataService ephemeralDataService;

    @Override
    public void post(PostEventRequest request) {
        Alerter alerter = request.getAlerter();

        // A request without a holder is logged as an error, and no session is touched.
        if (request.getHolder() == null) {
            alerter.l7error("services.plugin.invalid.event.posted");
            return;
        }

        AbstractEvent event = (AbstractEvent) request.getHolder().getInstance();
        // The exact class is compared, so only EventEmpty itself is skipped; a subclass of it
        // would still be recorded.
        if (!EventEmpty.class.equals(event.getClass())) {
            // The cast requires BMR event parameters; a request with any other parameter type
            // throws ClassCastException here.
            String sessionUuid = ((BmrEventParameters) request.getEventParameters()).getSessionUuid();

            RecoveryInfo recoveryInfo = ephemeralDataService.get("BMR", sessionUuid);
            // If no session exists under that uuid, the event is dropped and only an info message
            // is logged.
            if (recoveryInfo != null) {
                recoveryInfo.setLastEvent(event);
            } else {
                alerter.l7info("physical.bmr.session.not.exists", sessionUuid);
            }
        }
    }

    @Override
    public PluginEventHolder createEvent(final CreateEventRequest request) {
        // A one-element array lets the lambda below hand its result back, since a local captured
        // by a lambda must be effectively final.
        final PluginEventHolder[] holder = {null};

        NotificationService.ID id = convertEventId(request.getId());

        // The event is built as the request's account, inside a new read; if the inner call does
        // not assign the holder, it stays null.
        runAsService.runAsNoException(() -> gr.readInNew(() -> holder[0] = createEventWithParams(id, request.getHints(), request.getException(), (BmrEventParameters) request.getEventParameters(), request.getPluginEventListener())), request.getAccountInfo());

        // A null holder is logged together with the request text and is returned to the caller as
        // null.
        if (holder[0] == null) {
            request.getAlerter().l7error("services.plugin.invalid.event.created", request.toString());
        }

        return holder[0];
    }

    // Maps generic plugin error IDs to BMR event IDs
    @Override
    protected NotificationService.ID convertEventId(NotificationService.ID id) {
        // For example, error40 maps to bmr8 and error130 to bmr14.
        switch (id) {
            case error1:
                return NotificationService.ID.bmr3;
            case error2:
                return NotificationService.ID.bmr4;

            case error7:
                return NotificationService.ID.bmr7;
            case error40:
                return NotificationService.ID.bmr8;
            case error98:
                return NotificationService.ID.bmr9;

            case error10:
                return NotificationService.ID.bmr10;
            case error12:
                return NotificationService.ID.bmr11;
            case error16:
                return NotificationService.ID.bmr12;
            case error17:
                return NotificationService.ID.bmr13;
            case error130:
                return NotificationService.ID.bmr14;

            case error6:
                return NotificationService.ID.bmr15;
            case error11:
                return NotificationService.ID.bmr16;
            case error13:
                return NotificationService.ID.bmr17;

            // Any id not listed above, the same as error16, falls back to bmr12.
            default:
                return NotificationService.ID.bmr12;
        }
    }

    /**
     * Builds the event for an already mapped BMR id; the severity is ERROR for every case, and an
     * id outside the listed cases throws FeatureNotSupportedException.
     */
    private PluginEventHolder createEventWithParams(NotificationService.ID id, Hint[] hints, @N Exception exception, BmrEventParameters eventParameters, PluginEventListener eventListener) {
        AbstractEvent event = null;
        NotificationService.SEVERITY severity = NotificationService.SEVERITY.ERROR;
        String sourceItemVid = eventParameters.getSourceVid();
        String targetName = eventParameters.getTargetName();
        String sourceStorageVid = eventParameters.getSourceStorageVid();

        EventConstants.ACTIVITY activity = eventParameters.getJobActivity();

        // The same descriptor, built from the job activity, the hypervisor type and the source
        // vid, is passed to each BMR event below.
        JobTypeDescriptor descriptor = eventRenderingService.describe(activity, eventParameters.getHvType(), sourceItemVid);

        switch (id) {
            case empty:
                event = new EventEmpty();
                break;

            case bmr3:
                // The repository events, bmr3, 4, 7, 8, 9 and 15, resolve the repository through
                // getRepository from the source item vid, the source storage vid and the hints.
                event = new BmrEventError3(getItem(sourceItemVid), getRepository(null, sourceItemVid, sourceStorageVid, null, hints, true), descriptor);
                break;
            case bmr4:
                event = new BmrEventError4(getItem(sourceItemVid), getRepository(null, sourceItemVid, sourceStorageVid, null, hints, true), descriptor);
                break;
            case bmr7:
                event = new BmrEventError7(getItem(sourceItemVid), getRepository(null, sourceItemVid, sourceStorageVid, null, hints, true), descriptor);
                break;
            case bmr8:
                event = new BmrEventError8(getItem(sourceItemVid), getRepository(null, sourceItemVid, sourceStorageVid, null, hints, true), descriptor);
                break;
            case bmr9:
                event = new BmrEventError9(getItem(sourceItemVid), getRepository(null, sourceItemVid, sourceStorageVid, null, hints, true), descriptor);
                break;

            case bmr10:
                // The transporter events, bmr10, 11, 12, 16 and 17, take the name of the
                // transporter that getTransporter picks by role hint; bmr10 and bmr16 also receive
                // the target name.
                event = new BmrEventError10(getItem(sourceItemVid), getTransporter(eventParameters, hints).getName(), targetName, descriptor);
                break;
            case bmr11:
                event = new BmrEventError11(getItem(sourceItemVid), getTransporter(eventParameters, hints).getName(), descriptor);
                break;
            case bmr12:
                event = new BmrEventError12(getItem(sourceItemVid), getTransporter(eventParameters, hints).getName(), descriptor);
                break;
            case bmr13:
                event = new BmrEventError13(getItem(sourceItemVid), descriptor);
                break;
            case bmr14:
                // Only bmr14 is built from the target name alone, without looking up the source
                // item.
                event = new BmrEventError14(targetName, false, descriptor);
                break;

            case bmr15:
                event = new BmrEventError15(getItem(sourceItemVid), getRepository(null, sourceItemVid, sourceStorageVid, null, hints, true), descriptor);
                break;
            case bmr16:
                event = new BmrEventError16(getItem(sourceItemVid), getTransporter(eventParameters, hints).getName(), targetName, descriptor);
                break;
            case bmr17:
                event = new BmrEventError17(getItem(sourceItemVid), getTransporter(eventParameters, hints).getName(), descriptor);
                break;
            default:
                throw new FeatureNotSupportedException("unknown event ID " + id);
        }

        // The holder keeps the id, the severity, the event and the listener from the request.
        return (event == null) ? null : new PluginEventHolderImpl(id, severity, event, eventListener);
    }

    /**
     * Picks the source or the target transporter info by the first hint whose class is exactly
     * RoleHint; a subclass of RoleHint does not match, and a null hints array throws
     * NullPointerException. Example: with no RoleHint present, RoleHint.target() is used, so the
     * role is TARGET and params.getTargetTransporterInfo() is returned.
     */
    private TransporterHostInfo getTransporter(BmrEventParameters params, Hint[] hints) {
        Hint hint = null;
        for (Hint candidate : hints) {
            if (candidate.getClass().equals(RoleHint.class)) {
                hint = candidate;
                break;
            }
        }

        if (hint == null) {
            hint = RoleHint.target();
        }

        NotificationService.JOB_ROLE role = ((RoleHint) hint).getRole();

        TransporterHostInfo transporter;
        switch (role) {
            case SOURCE:
                transporter = params.getSourceTransporterInfo();
                break;
            case TARGET:
                transporter = params.getTargetTransporterInfo();
                break;
            default:
                // Any role other than SOURCE or TARGET throws FeatureNotSupportedException, so no
                // event is built for that request.
                throw new FeatureNotSupportedException("unknown direction " + role);
        }

        return transporter;
    }
}
