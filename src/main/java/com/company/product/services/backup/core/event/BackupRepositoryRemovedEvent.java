/*
 * Builds the event raised after a backup repository is removed. It keeps the repository id and
 * uuid as plain values, because the repository object is not passed in. The description is
 * assembled from the name and two optional phrases, one about destroying and one about detaching,
 * each chosen from its requested and done flags.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;

import lombok.Getter;

/**
 * The class-level getter covers both stored fields, the only state this event keeps beyond its
 * texts.
 */
@Getter
@EventObject(uuid = "2C9050823D0C9C3E013D0C9C3E870000", id = "br.removed", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BackupRepositoryRemovedEvent extends AbstractEvent {
    // Taken from the arguments rather than from a repository object.
    private Long backupRepositoryId;
    private String backupRepositoryUuid;

    public BackupRepositoryRemovedEvent(Long id, String uuid, String name, boolean destroyRequested, boolean wasDestroyed,
                                                                  boolean detachRequested, boolean wasDetached) {
        this.backupRepositoryId = id;
        this.backupRepositoryUuid = uuid;
                setL7Title("event.br.removed.title");
        // Destroy phrase: requested and done gives text.1, requested and not done gives text.3,
        // not requested gives text.2. Detach phrase: requested and done gives text.4, requested
        // and not done gives text.5, not requested gives an empty string.
        setL7Description(
                "event.br.removed.text",
                name,
                destroyRequested ?
                        (wasDestroyed ?
                                I18nKeyUtils.i18nKey("event.br.removed.text.1") :
                                I18nKeyUtils.i18nKey("event.br.removed.text.3")) :
                        I18nKeyUtils.i18nKey("event.br.removed.text.2"),
                detachRequested ?
                        (wasDetached ?
                                I18nKeyUtils.i18nKey("event.br.removed.text.4") :
                                I18nKeyUtils.i18nKey("event.br.removed.text.5")) :
                        "");
    }
}
