/*
 * Builds the event raised when repository maintenance begins. Unlike the finished and failed
 * events, it keeps every input as a readable field, because those getters are its only way to
 * expose the action, initiator, resume flag, interrupt flag and uuid. The constructor localizes
 * the title and description first, then copies the inputs. The description names the action, the
 * initiator's title and the repository.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKeyUtils;

import lombok.Getter;

@EventObject(uuid = "8A9E9EF43ECBBE83013ECBBE837E0000", id = "br.maintenance.started", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupRepositoryMaintenanceStartedEvent extends AbstractRepositoryEvent {

    // Lombok generates a getter for each annotated field; the repository name is copied at
    // construction, so later renames do not change it.
    @Getter
    private String backupRepositoryName;
    @Getter
    private BackupService.REPO_ACTION action;
    // Boxed Boolean stored as given, so it may be null, unlike the primitive resume flag.
    @Getter
    private Boolean interruptSpaceReclaim;
    @Getter
    private String actionText;
    @Getter
    private String uuid;
    @Getter
    private boolean resume;
    @Getter
    private AbstractRequest.INITIATOR initiator;
    @Getter
    private AccountInfo initiatorUser;

    public BackupRepositoryMaintenanceStartedEvent(BackupRepository br, BackupService.REPO_ACTION action, AbstractRequest.INITIATOR initiator,
                                                   AccountInfo initiatorUser, Boolean interruptSpaceReclaim, String uuid,
                                                   boolean resume) {
        // Stored as a field as well as used for the texts, so callers see the exact description
        // used in the title.
        this.actionText = getDescription(action);
        setL7Title("event.br.maintenance.started.title", I18nKeyUtils.i18nKey(actionText));
        // The initiator enum is turned into display text by getInitiatorTitle, while the enum
        // itself is also kept raw below.
        setL7Description(
                "event.br.maintenance.started.text",
                I18nKeyUtils.capitalize(actionText),
                getInitiatorTitle(initiator),
                br.getName());
        // Inherited field set from the repository id; br must be non-null.
        this.lParam = br.getId();
        this.backupRepositoryName = br.getName();
        this.action = action;
        this.interruptSpaceReclaim = interruptSpaceReclaim;
        this.uuid = uuid;
        this.resume = resume;
        this.initiator = initiator;
        this.initiatorUser = initiatorUser;
    }

}
