package com.company.product.services.util.federated;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.NotificationService.JOB_ROLE;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;

import org.springframework.stereotype.Service;

@Service
public class FederatedErrorHandingService {

    private static final String UNKNOWN_REASON_KEY = "event.federated.br.migrate.bo.failed.reason.unknown";

    /**
     * Is causing from target repository.
     */
    public boolean isErrorRelatedToTargetRepository(ID eventId) {
        // A null role means no role is known, so error27 counts as not target-related through this
        // overload.
        return isErrorRelatedToTargetRepository(eventId, null);
    }

    /**
     * Is causing from target repository by checking the TARGET_ROLE only.
     */
    public boolean isErrorRelatedToTargetRepository(ID eventId, JOB_ROLE role) {
        if (eventId == null) {
            return false;
        }

        // Source roles return false before any ID is checked. Even a repository-type ID reported
        // by a source role is not blamed on the target.
        if (role == JOB_ROLE.SOURCE || role == JOB_ROLE.SOURCE_TRANSPORTER) {
            // Errors from source.
            return false;
        }

        // Current job role is the target repository or null
        // ID error27 happens from both source and target so we need to check role.
        if (eventId == ID.error27) {
            // Only TARGET or TARGET_TRANSPORTER makes error27 count; a null role gives false here.
            return role == JOB_ROLE.TARGET || role == JOB_ROLE.TARGET_TRANSPORTER;
        }

        return
            eventId == ID.error1    || // During ID.error8 - plugin returns connection error.
            eventId == ID.error99   || eventId == ID.error100 || // Repo not exists
            eventId == ID.error5    || // Wrong password
            eventId == ID.error50   || // Invalid repo
            eventId == ID.error85   || // Inconsistent
            eventId == ID.error6    || // Invalid permission
            eventId == ID.error135  || // No space in repo
            eventId == ID.error7    || // Network issue
            eventId == ID.error98   || // repo exists
            eventId == ID.error8;      // Agent offline
    }

    /**
     * targetStorage must be non-null, since its name is read on every path, including a null
     * error.
     */
    public I18nKey getFederatedRepositoryReason(ID error, Object reason, BackupRepository targetStorage) {
        String reasonKey;
        if (error == null) {
            return Lang.toKey(UNKNOWN_REASON_KEY, targetStorage.getName());
        }

        switch (error) 
        {
            // This mapping ignores role: error27 always maps to the space reason, even when the
            // role check above would not blame the target.
            case error135, error27 ->
                reasonKey = "event.federated.br.migrate.bo.failed.reason.space";

            case error99, error100 ->
                reasonKey = "event.federated.br.migrate.bo.failed.reason.repo.location.not.exist";

            case error5 ->
                reasonKey = "event.federated.br.migrate.bo.failed.reason.repo.credentials.incorrect";

            case error85 ->
                reasonKey = "event.federated.br.migrate.bo.failed.reason.repo.inconsistent";

            case error6 ->
                reasonKey = "event.federated.br.migrate.bo.failed.reason.repo.permission";

            case error98 ->
                reasonKey = "event.federated.br.migrate.bo.failed.reason.repo.used";

            case error8, error11, error12 ->
                reasonKey = "event.federated.br.migrate.bo.failed.reason.transporter.connection.lost";

            case error113, error7 ->
                reasonKey = "event.federated.br.migrate.bo.failed.reason.transporter.cannot.reach";

            // This key is the same text as UNKNOWN_REASON_KEY, so both must change together.
            default ->
                reasonKey = "event.federated.br.migrate.bo.failed.reason.unknown";

        }
        return Lang.toKey(reasonKey, targetStorage.getName());

    }
}
