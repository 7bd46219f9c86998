/*
 * Builds a unique repository event announcing that a federated migration has started, either of
 * one backup object or of a whole repository. The constructor picks the matching localized text,
 * sets the inherited lParam to the id of fbrm, and stores the run uuid, the object total and the
 * optional object id. The names, initiator and user fields stay null until set through the chained
 * Lombok setters.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@EventObject(
        uuid = "8A9E9EB53A3021E1013A302D946TC001", id = "br.migrate.started",
        isTransient = false, unique = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
@Getter
@Setter
@Accessors(chain = true)
public class FederatedRepositoryMigrationStartedEvent extends AbstractRepositoryEvent {

    private String federatedRepositoryName;
    private String backupRepositoryName;
    private String backupObjectName;
    private Long backupObjectId;
    private AbstractRequest.INITIATOR initiator;
    private AccountInfo initiatorUser;
    private String uuid;
    private int totalBackupObject;

    public FederatedRepositoryMigrationStartedEvent(BackupRepository fbr, BackupRepository fbrm, BackupObject backupObject, String uuid, int totalBackupObject) {
        // A null backupObject selects the repository-wide text. The name arguments change order
        // between the two variants: object name, fbr, fbrm in the first, and fbrm, fbr in the
        // second. Both fbr and fbrm must be non-null in either case.
        if (backupObject != null) {
            setL7Title("event.federated.bo.migrate.started.title");
            setL7Description("event.federated.bo.migrate.started.text", backupObject.getName(), fbr.getName(), fbrm.getName());
        } else {
            setL7Title("event.federated.br.migrate.started.title");
            setL7Description("event.federated.br.migrate.started.text", fbrm.getName(), fbr.getName());
        }
        lParam = fbrm.getId();
        this.uuid = uuid;
        this.totalBackupObject = totalBackupObject;
        // Null for a repository-wide migration, following the same branch as the text selection
        // above.
        this.backupObjectId = backupObject != null ? backupObject.getId() : null;
    }
}
