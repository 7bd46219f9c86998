/*
 * Builds a non-transient, non-unique event, raisable as error or warning, reporting that a backup
 * object's migration to a target repository could not start. The constructor fills the localized
 * title and description and stores the source repository's id in lParam. rParam is one static
 * backup-repository type uuid shared by every instance. ParameterAware reads the pair through
 * getLParam and getRParam.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.i18n.keys.LangKey;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@EventObject(
        uuid = "8A9E9EB53A3021E1013A302D946BM020", id = "br.migrate.bm020",
        isTransient = false, unique = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)

public class BackupMigrationError20 extends AbstractEvent implements ParameterAware {
    @Getter
    @Setter(AccessLevel.PUBLIC)
    @Accessors(chain = true)
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    @Getter
    @Setter(AccessLevel.PUBLIC)
    @Accessors(chain = true)
    private String[] relatedVids;

    // The title takes the object name and the target repository's name, but lParam comes from br,
    // so the event is attached to the source repository. All three model arguments must be
    // non-null because each is dereferenced.
    public BackupMigrationError20(BackupRepository br, BackupObject bo, BackupRepository targetRepository, Object reason) {
        setL7Title("event.federated.br.migrate.br.cannot.start.bm020.title", bo.getName(), targetRepository.getName());
        // A LangKey reason passes through I18nKeyUtils.removeLastDots before getReason; any other
        // reason goes to getReason unchanged.
        setL7Description("event.federated.br.migrate.br.cannot.start.bm020.text", getReason(reason instanceof LangKey ? I18nKeyUtils.removeLastDots((LangKey) reason) : reason));
        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
