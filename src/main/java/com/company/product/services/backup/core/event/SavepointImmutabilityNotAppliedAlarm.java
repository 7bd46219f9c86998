/*
 * Builds a persistent, unique alarm that immutability could not be applied to a savepoint of a
 * backup object. The constructor picks one of two description keys depending on whether a
 * repository is given. It fills in the savepoint's creation date via created, the object name and
 * a reason derived from the throwable. The repository id goes into the inherited lParam only when
 * a repository exists.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.Utils;

@EventObject(uuid = "4D863AB32713435F92323382453D6038", id = "sp.immutability.not.applied",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class SavepointImmutabilityNotAppliedAlarm extends AbstractRepositoryEvent {

    public SavepointImmutabilityNotAppliedAlarm(@N BackupRepository br, BackupObject bo, Savepoint sp, Throwable t) {
        setL7Title("event.sp.immutability.not.applied.title");
        // A description is taken from t only when t and its message are both non-null; otherwise
        // getReason receives null.
        Object reason = getReason(t != null && t.getMessage() != null ? Utils.getDescription(t) : null);
        // br is marked @N and may be null. In that case the no-repository text is used and lParam
        // is left unset, while bo and sp must still be non-null.
        if (br == null) {
            setL7Description("event.sp.immutability.not.applied.no.repository.text", created(sp), bo.getName(), reason);
        } else {
            setL7Description("event.sp.immutability.not.applied.text", created(sp), bo.getName(), br.getName(), reason);
            this.lParam = br.getId();
        }
    }

    // Returns the common.unknown key when the creation date is missing. Otherwise it returns the
    // date formatted with the locale and English timestamp formats.
    private static Object created(Savepoint sp) {
        if (sp.getCreated() == null) {
            return I18nKeyUtils.i18nKey("common.unknown");
        }
        return I18nKeyUtils.prettyDate(sp.getCreated(), LocaleUtils.getTimestampFormat3(),
                LocaleUtils.getTimestampFormat3En());
    }

}
