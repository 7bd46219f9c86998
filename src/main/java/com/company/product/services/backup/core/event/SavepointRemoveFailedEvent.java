/*
 * Builds a persistent event listing savepoints whose removal failed for a backup object in a
 * repository. The constructor keeps only the planned savepoints whose uuid is absent from
 * actuallyRemoved. It joins those uuids with commas into the description, together with the object
 * name, repository name and reason. It stores the repository id as lParam, and rParam is the
 * static backup repository type uuid.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@EventObject(uuid = "8A9E9EF03F18B070013F1A30C8570002", id = "sp.remove.failed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class SavepointRemoveFailedEvent extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public SavepointRemoveFailedEvent(List<Savepoint> planned, Collection<String> actuallyRemoved, BackupObject bo,
                                      BackupRepository br, String reason) {
        // The cast to Object routes the String reason to the Object overload instead of calling
        // this constructor again.
        this(planned, actuallyRemoved, bo, br, (Object) reason);
    }

    public SavepointRemoveFailedEvent(List<Savepoint> planned, Collection<String> actuallyRemoved, BackupObject bo,
                                      BackupRepository br, Object reason) {
        List<String> spNames = new ArrayList<>(1);
        // Example: planned uuids a, b, c with actuallyRemoved {b} give the text a,c. If every
        // planned uuid was removed, the joined text is empty.
        for (Savepoint sp : planned) {
            if (actuallyRemoved.contains(sp.getUuid())) {
                continue;
            }
            spNames.add(sp.getUuid());
        }
        setL7Title("event.sp.remove.failed.title");
        // Failed savepoints are named by uuid, whereas SavepointRemovedEvent names removed ones by
        // their creation date.
        setL7Description("event.sp.remove.failed.text", StringUtils.join(spNames, ","), bo.getName(),
                br.getName(), getReason(reason));
        this.lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

}
