/*
 * Builds the activity-detail view for a backup-repository maintenance activity, and starts or
 * stops such activities through ActivityBackupRepoMaintenanceService. getCommonInfo reads the
 * maintenance record for an activity id, resolves its BackupRepository through the
 * GenericResolver, and merges both with ActivityService data into one ActivityDetailDto. Every
 * public operation with a body wraps any Throwable in ActivityServiceException, so callers see a
 * single checked failure type.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.repository.model.ActivityBackupRepoMaintenance;
import com.company.product.services.activity.core.integration.repository.service.ActivityBackupRepoMaintenanceService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ActivityBackupRepoMaintenanceFacadeIntegration implements ActivityFacadeIntegration {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private ActivityBackupRepoMaintenanceService activityBackupRepoMaintenanceService;
    @Autowired
    private ActivityService activityService;

    @Override
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES")
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        // The record, its activity and the repository are all read in one read-only transaction. A
        // null record or repository shows up as a NullPointerException, which the catch below
        // wraps like any other failure.
        try {
            ActivityBackupRepoMaintenance abrm = activityBackupRepoMaintenanceService.getByActivityId(activityId);
            Activity activity = abrm.getActivity();
            BackupRepository br = gr.get(BackupRepository.class, abrm.getBackupRepositoryId());
            ActivitySpecificInfoDto asid = activityService.getActivitySpecificInfo(activity);

            // The repository fills the source id, the source type (its enum name) and the target,
            // which holds the repository name; content and source text are left null.
            return new ActivityDetailDto()
                    .setId(activity.getId())
                    .setName(activity.getName())
                    .setContent(null)
                    .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                    .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                    .setStatusDesc(activity.getStatusDesc())
                    .setSource(null)
                    .setSourceId(br.getId())
                    .setSourceType(br.getRepositoryType().name())
                    .setTarget(br.getName())
                    .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
                    .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                    .setCreated(activity.getCreated())
                    .setLastRunDateTime(activity.getLastRunDateTime())
                    .setSpecificType(asid.getSpecificType())
                    .setSpecificUuid(asid.getSpecificUuid())
                    ;
        }
        catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId) throws ActivityServiceException {
        return null;
    }

    @Override
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void start(Long activityId) throws ActivityServiceException {
        // Starting is delegated entirely, and any failure from the service, checked or not, is
        // rethrown wrapped in ActivityServiceException.
        try {
            activityBackupRepoMaintenanceService.start(activityId);
        }
        catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void stop(Long... idList) throws ActivityServiceException {
        try {
            // The reason key is resolved once and shared by all ids, and each stop is recorded as
            // MANUAL. An empty argument list stops nothing and returns normally. Ids are stopped
            // in the given order and the first failure ends the loop, so later ids are not
            // attempted while earlier stops have already been issued.
            I18nKey reason = Lang.toKey("activity.stop.generic.reason");
            for (Long id : idList) {
                activityBackupRepoMaintenanceService.stop(id, ActivityConstants.STOP_REASON.MANUAL, reason);
            }
        }
        catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

}
