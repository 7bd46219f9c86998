/*
 * Builds an event saying a federated repository migration failed and will be retried, with the
 * time spent, the retry interval and the reason in its description. Class-level Lombok generates
 * public chained setters and getters. lParam holds the repository id and the static rParam holds
 * the backup-repository type uuid, both read through ParameterAware.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.i18n.keys.LangKey;
import com.company.product.utils.RenderingUtils;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@EventObject(
        uuid = "8A9E9EB53A3021E1013A302D946BME001", id = "br.migrate.retry.bme001",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
@Setter(AccessLevel.PUBLIC)
@Accessors(chain = true)
public class FederatedBackupMigrationRetryEvent extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public FederatedBackupMigrationRetryEvent(BackupRepository br, long secondsSpent, long retryInterval, Object reason) {
        setL7Title("event.federated.br.migrate.bme001.title");
        // secondsSpent is multiplied by 1000 because prettyMilliseconds takes milliseconds.
        // retryInterval is divided by 60_000, turning milliseconds into whole minutes by integer
        // division: 150_000 gives 2, and anything under 60_000 gives 0. A LangKey reason passes
        // through removeLastDots first.
        setL7Description("event.federated.br.migrate.bme001.text", RenderingUtils.prettyMilliseconds(secondsSpent * 1000), retryInterval / 60_000, getReason(reason instanceof LangKey ? I18nKeyUtils.removeLastDots((LangKey) reason) : reason));
        lParam = br.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
