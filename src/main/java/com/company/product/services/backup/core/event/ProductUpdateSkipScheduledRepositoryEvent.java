/*
 * Builds a persistent event noting that an update skipped a scheduled operation on a repository.
 * The description receives the operation name and the repository name as plain strings. Its third
 * argument is the key built by I18nKeyUtils.i18nKey for the repository type label, so the type
 * word comes from its message key rather than from fixed text.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;

@EventObject(uuid = "99600B27B3794D05A602B7E85CE7CF14", id = "skip.scheduled.repository", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class ProductUpdateSkipScheduledRepositoryEvent extends AbstractEvent {

    public ProductUpdateSkipScheduledRepositoryEvent(String operationName, String repositoryName) {
        setL7Title("autoupdate.skip.scheduled.repository.event.title");
        setL7Description("autoupdate.skip.scheduled.repository.event.text", operationName, repositoryName,
                I18nKeyUtils.i18nKey("common.type.br"));
    }

}
