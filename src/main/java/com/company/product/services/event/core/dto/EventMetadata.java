package com.company.product.services.event.core.dto;

import com.company.product.services.event.annotations.EventObject;

/**
 * What the @EventObject annotation of a raised event says, as the event service read it.
 */
public final class EventMetadata {

    private final String id;
    private final String uuid;
    private final boolean isTransient;
    private final boolean unique;
    private final boolean critical;
    private final boolean silent;
    private final boolean dismissible;

    public EventMetadata(EventObject annotation, boolean isTransient) {
        this.id = annotation == null ? "" : annotation.id();
        this.uuid = annotation == null ? null : annotation.uuid();
        this.isTransient = isTransient;
        this.unique = annotation != null && annotation.unique();
        this.critical = annotation != null && annotation.isCritical();
        this.silent = annotation != null && annotation.isSilent();
        this.dismissible = annotation == null || annotation.dismissible();
    }

    public String getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isTransient() {
        return isTransient;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isCritical() {
        return critical;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isDismissible() {
        return dismissible;
    }
}
