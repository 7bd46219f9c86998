/*
 * Adapts ransomware scan activities to the common activity facade, with every failure rethrown as
 * ActivityServiceException. getCommonInfo reads the scan record for an activity and copies its
 * content, run type, scan server name and operation UUID next to the activity's own fields. start,
 * restart and stop delegate per activity to ActivityRansomwareScanService.
 */
package com.company.product.services.activity.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.integration.ransomwarescan.model.ActivityRansomwareScan;
import com.company.product.services.activity.core.integration.ransomwarescan.service.ActivityRansomwareScanService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.facade.DtoHelperService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ActivityRansomwareScanFacadeIntegration implements ActivityFacadeIntegration {
    @Autowired
    private ActivityRansomwareScanService activityRansomwareScanService;
    @Autowired
    private ActivityService activityService;

    /**
     * Unlike the job-run and repository integrations, specificType is fixed to the RANSOMWARE_SCAN
     * type name and specificUuid is the scan's operation UUID, with no call to
     * ActivityService.getActivitySpecificInfo.
     */
    @Override
    @Transactional(readOnly = true)
    public ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException {
        try {
            ActivityRansomwareScan activityRansomwareScan = activityRansomwareScanService.getByActivityId(activityId);
            Activity activity = activityRansomwareScan.getActivity();

            // Content is taken as stored on the scan record rather than composed here, and both
            // source and target stay null.
            return new ActivityDetailDto()
                    .setId(activity.getId())
                    .setName(activity.getName())
                    .setContent(activityRansomwareScan.getContent())
                    .setType(DtoHelperService.convertTo(ApiConstants.ACTIVITY_TYPE.class, activity.getType()))
                    .setSpecificActivityRunType(activityRansomwareScan.getType())
                    .setStatus(DtoHelperService.convertTo(ApiConstants.ACTIVITY_STATUS.class, activity.getStatus()))
                    .setStatusDesc(activity.getStatusDesc())
                    .setSource(null)
                    .setTarget(null)
                    .setScanServerName(activityRansomwareScan.getScanServerName())
                    .setInitiator(DtoHelperService.convertTo(ApiConstants.ACTIVITY_INITIATOR.class, activity.getInitiator()))
                    .setInitiatorName(activityService.getInitiatorNameByUserId(activity.getUserId()))
                    .setSpecificType(Activity.TYPE.RANSOMWARE_SCAN.name())
                    .setSpecificUuid(activityRansomwareScan.getOperationUuid())
                    .setCreated(activity.getCreated())
                    .setLastRunDateTime(activity.getLastRunDateTime())
                    ;
        }
        catch (Throwable t) {
            // Any Throwable from the service, the record or the DTO building reaches callers as
            // ActivityServiceException with the original as its cause.
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId) throws ActivityServiceException {
        return null;
    }

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        try {
            activityRansomwareScanService.start(activityId);
        }
        catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void restart(Long activityId, int clientTimeOffsetToUtc) throws ActivityServiceException {
        try {
            // Restarts through the service by activity id and wraps any failure like the other
            // operations.
            activityRansomwareScanService.restart(activityId);
        }
        catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void stop(Long... idList) throws ActivityServiceException {
        try {
            // Stops each id in array order without a reason key. The first failure ends the loop,
            // so earlier scans stay stopped and later ids are not tried. An empty array does
            // nothing.
            for (Long id : idList) {
                activityRansomwareScanService.stop(id);
            }
        }
        catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
