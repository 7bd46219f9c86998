/*
 * Builds a non-transient event for one backup repository whose description takes no arguments, so
 * only the title, filled with the repository's desired name, tells repositories apart. getLParam
 * returns the repository id set here, and getRParam returns the backup repository type uuid shared
 * by all instances.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "0D345E70D7894D08B84FEFBA3F98F801",
        id = "error496",
        isTransient = false,
        isCritical = true,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError496 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Static and read once at class load, so every instance returns this same value.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    
    public EventError496(BackupRepository br) {
        setL7Title("notification.error496.title", br.getNameDesired());
        setL7Description("notification.error496.text");
        lParam = br.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
