/*
 * Wraps an event with its notification id, severity and optional original id, later gaining the
 * persisted event and a preferred job role, and forwards post and dismiss to the listener it was
 * built with. The four-argument constructor leaves the original id null, while the five-argument
 * one records both ids. findRole scans plugin hints for a role that callers can then store through
 * setRole.
 */
package com.company.product.services.plugin.core.integration;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;

public class PluginEventHolderImpl implements PluginEventHolder {

    private final NotificationService.ID originalId;
    private final NotificationService.ID id;
    private final NotificationService.SEVERITY severity;
    private final AbstractEvent event;
    private Event persistedEvent;
    /**
     * May be null, in which case post and dismiss do nothing.
     */
    private PluginEventListener listener;
    private NotificationService.JOB_ROLE role;

    public PluginEventHolderImpl(NotificationService.ID id, NotificationService.SEVERITY severity, AbstractEvent event, PluginEventListener listener) {
        this.id = id;
        this.originalId = null;
        this.severity = severity;
        this.event = event;
        this.listener = listener;
    }

    public PluginEventHolderImpl(NotificationService.ID originalId, NotificationService.ID id, NotificationService.SEVERITY severity, AbstractEvent event, PluginEventListener listener) {
        this.id = id;
        this.originalId = originalId;
        this.severity = severity;
        this.event = event;
        this.listener = listener;
    }

    public static NotificationService.JOB_ROLE findRole(Hint[] hints) {
        if( hints == null ) {
            return null;
        }
        for( Hint hint : hints ) {
            // The first RoleHint carrying a non-null role wins; null entries fail the instanceof
            // test and are skipped, so hints [RoleHint(null), RoleHint(r)] yield r.
            if( hint instanceof RoleHint && (((RoleHint) hint).getRole() != null) ) {
                return ((RoleHint) hint).getRole();
            }
        }
        return null;
    }

    /**
     * Method returns NULL in case when a plugin has not specified a preferred role.
     */
    public NotificationService.JOB_ROLE getRole() {
        return role;
    }

    /**
     * Returns this so the role can be set in a chain right after construction.
     */
    public PluginEventHolderImpl setRole(NotificationService.JOB_ROLE role) {
        this.role = role;
        return this;
    }

    @Override
    public NotificationService.ID getId() {
        return id;
    }

    @Override
    public NotificationService.ID getOriginalId() {
        return originalId;
    }

    @Override
    public NotificationService.SEVERITY getSeverity() {
        return severity;
    }

    @Override
    public Object getInstance() {
        return this.event;
    }

    @Override
    public Object getPersistedInstance() {
        return persistedEvent;
    }

    @Override
    public void setPersistedInstance(Object persistedEvent) {
        // The cast requires an Event or null; any other object throws ClassCastException.
        this.persistedEvent = (Event) persistedEvent;
    }

    @Override
    public void post() {
        // Passes this holder itself, so the listener sees the same id, severity and event
        // instance.
        if (listener != null) {
            listener.post(this);
        }
    }

    public void dismiss() {
        if (listener != null) {
            listener.dismiss(this);
        }
    }
}
