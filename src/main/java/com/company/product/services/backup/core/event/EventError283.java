/*
 * Builds a repository notification from the name returned by getName, used in both title and
 * description. It implements ParameterAware itself instead of extending AbstractRepositoryEvent.
 * The constructor stores the repository id, and the two getters return that id and the repository
 * type id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "8A9E9EB53A3021E1013A402D57940283",
        id = "error283",
        isTransient = false,
        isCritical = true,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError283 extends AbstractEvent implements ParameterAware {

    // Holds the repository id, written only by the constructor from br.getId().
    private Long lParam;

    // It is static, so it is evaluated once when the class initializes and is shared by all
    // instances.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public EventError283(BackupRepository br) {
        setL7Title("notification.error283.title", br.getName());
        setL7Description("notification.error283.text", br.getName());
        this.lParam = br.getId();
    }

    @Override
    public Long getLParam() {
        return this.lParam;
    }

    @Override
    public Long getRParam() {
        return EventError283.rParam;
    }

}
