package com.company.product.services.activity.core.integration.repository.service;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.integration.repository.model.ActivityBackupRepoMaintenance;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.call.StopMaintenanceRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.keys.I18nKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Activities that are maintenances of a backup repository: starting one starts the maintenance of
 * its repository again, stopping one stops it.
 */
@Service
public class ActivityBackupRepoMaintenanceService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Lazy
    private BackupService backupService;

    /**
     * Null when the activity is not a repository maintenance.
     */
    public ActivityBackupRepoMaintenance getByActivityId(Long activityId) throws ActivityServiceException {
        try {
            return gr.getSingleByAttribute(ActivityBackupRepoMaintenance.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public void start(Long activityId) throws ActivityServiceException {
        try {
            BackupRepository repository = repositoryOf(activityId);
            if (repository != null) {
                backupService.startMaintenance((StartMaintenanceRequest) new StartMaintenanceRequest().setBr(repository)
                        .setSelfHealing(true).setSpaceReclaim(false).setVerifyBackups(false).setInitiator(AbstractRequest.INITIATOR.USER));
            }
        } catch (ActivityServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, I18nKey reasonDescription) throws ActivityServiceException {
        try {
            BackupRepository repository = repositoryOf(activityId);
            if (repository != null) {
                backupService.stopMaintenance((StopMaintenanceRequest) new StopMaintenanceRequest(repository).setReason(reasonDescription).setAsync(true)
                        .setInitiator(AbstractRequest.INITIATOR.USER));
            }
        } catch (ActivityServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    private BackupRepository repositoryOf(Long activityId) throws ActivityServiceException {
        ActivityBackupRepoMaintenance maintenance = getByActivityId(activityId);
        return maintenance == null || maintenance.getBackupRepositoryId() == null ? null
                : gr.get(BackupRepository.class, maintenance.getBackupRepositoryId());
    }
}
