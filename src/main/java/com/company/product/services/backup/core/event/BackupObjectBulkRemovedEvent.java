package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;

import lombok.Getter;

/**
 * Reported when many backup objects were removed at once; carries the ids of their removed savepoints.
 */
@EventObject(uuid = "05DA6B26E6D5225913926BF13EB8047D",
        id = "bo.bulk.removed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BackupObjectBulkRemovedEvent extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static final Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    @Getter
    private final List<Long> savepointIdList;
    @Getter
    private final boolean beforeRepositoryRemoval;

    public BackupObjectBulkRemovedEvent(List<? extends Identifiable> backupObjects, List<Long> savepointIdList, boolean beforeRepositoryRemoval) {
        setL7Title("event.bo.bulk.removed.title", backupObjects.size());
        setL7Description("event.bo.bulk.removed.text", backupObjects.size(), savepointIdList.size());
        this.savepointIdList = savepointIdList;
        this.beforeRepositoryRemoval = beforeRepositoryRemoval;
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
