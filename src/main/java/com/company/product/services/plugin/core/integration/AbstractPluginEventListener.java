/*
 * Turns plugin notification calls into create, post and dismiss requests handed to a shared event
 * integration, filling each request with the account and alerter fixed at construction. Subclasses
 * supply the per-call event parameters through getEventParameters, which each operation fetches
 * anew, so a job event restriction or source vid can differ between calls. The create request is
 * given this listener itself, alongside the hints, exception and parameters.
 */
package com.company.product.services.plugin.core.integration;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;
import com.company.product.services.plugin.core.integration.call.DismissEventRequest;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.plugin.core.integration.call.PostEventRequest;
import com.company.product.services.util.logging.Alerter;

import java.util.Objects;

public abstract class AbstractPluginEventListener implements PluginEventListener {
    protected PluginEventIntegration integration;
    protected EventConstants.SOURCE defaultSource;
    protected Alerter alerter;
    protected AccountInfo accountInfo;
    /**
     * Captured once from the alerter in the constructor and attached to every posted event as its
     * job info.
     */
    protected EventJobInfo parentJobInfo;

    public AbstractPluginEventListener(EventConstants.SOURCE defaultSource, PluginEventIntegration integration, Alerter alerter, AccountInfo accountInfo){
        this.defaultSource = defaultSource;
        this.integration = integration;
        this.alerter = alerter;
        this.accountInfo = accountInfo;
        // The alerter must be non-null here, since its job info is read immediately.
        this.parentJobInfo = alerter.getJobInfo();
    }

    @Override
    public PluginEventHolder create(NotificationService.ID id, Exception exception, Hint... hints) {
        EventParameters eventParameters = getEventParameters();
        CreateEventRequest request = new CreateEventRequest()
                .setAccountInfo(accountInfo)
                .setId(id)
                .setHints(hints)
                .setException(exception)
                .setPluginEventListener(this)
                .setEventParameters(eventParameters)
                .setAlerter(alerter);
        return integration.createEvent(request);
    }

    @Override
    public PluginEventHolder create(NotificationService.ID id, Hint... hints) {
        // Delegates with a null exception, so both create variants build the same kind of request.
        return create(id, null, hints);
    }

    @Override
    public void post(PluginEventHolder holder) {
        EventParameters eventParameters = getEventParameters();
        JobEventRestriction jer = eventParameters.getJobEventRestriction();
        // Without a restriction, posting is unconditional; with one, the holder's event id plus
        // the source vid decide whether the limit is reached, and a reached limit drops the event
        // before it reaches the integration.
        if (Objects.nonNull(jer)) {
            if (jer.limitReached(holder.getId(), eventParameters.getSourceVid())) {
                return;
            }
        }
        
        // Unlike dismiss, posting adds the default source and the parent job info to the request.
        PostEventRequest request = new PostEventRequest()
                .setAccountInfo(accountInfo)
                .setAlerter(alerter)
                .setHolder(holder)
                .setSource(defaultSource)
                .setJobInfo(parentJobInfo)
                .setEventParameters(eventParameters);
        integration.post(request);
    }

    @Override
    public void dismiss(PluginEventHolder holder) {
        EventParameters eventParameters = getEventParameters();
        JobEventRestriction jer = eventParameters.getJobEventRestriction();
        if( Objects.nonNull(jer) ) {
            // events under a job event restriction are never dismissed
            return;
        }

        DismissEventRequest request = new DismissEventRequest()
                .setAccountInfo(accountInfo)
                .setAlerter(alerter)
                .setHolder(holder);
        integration.dismiss(request);
    }

    /**
     * Called once at the start of each create, post and dismiss; post and dismiss dereference the
     * result, so it must not be null.
     */
    protected abstract EventParameters getEventParameters();
}
