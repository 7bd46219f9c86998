package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Base of the events about a backup repository: the left parameter is the repository id, the
 * right one the backup repository type uuid.
 */
public abstract class AbstractRepositoryEvent extends AbstractEvent implements ParameterAware {

    protected Long lParam;
    protected Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

    /**
     * The message key naming a repository action, e.g. "event.br.action.self.heal".
     */
    protected String getDescription(BackupService.REPO_ACTION action) {
        return "event.br.action." + toKeyPart(action.name());
    }

    /**
     * The message key naming why a repository was detached, e.g. "event.br.detach.reason.user".
     */
    protected String getDescription(StateInfo.DETACH_REASON reason) {
        return "event.br.detach.reason." + toKeyPart(reason.name());
    }

    private static String toKeyPart(String constant) {
        return constant.toLowerCase().replace('_', '.');
    }
}
