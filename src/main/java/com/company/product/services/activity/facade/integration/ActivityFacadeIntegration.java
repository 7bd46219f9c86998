package com.company.product.services.activity.facade.integration;

import com.company.product.api.services.activity.dto.AbstractActivityDetailDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.services.activity.core.ActivityServiceException;

/**
 * What the activity views show and do for the activities of a type.
 */
public interface ActivityFacadeIntegration {

    ActivityDetailDto getCommonInfo(Long activityId) throws ActivityServiceException;

    <T extends AbstractActivityDetailDto> T createSessionAndGetDetailedInfo(Long activityId) throws ActivityServiceException;

    void start(Long activityId) throws ActivityServiceException;

    void stop(Long... idList) throws ActivityServiceException;

    /**
     * Runs the activity again; only the types that can be restarted support it.
     */
    default void restart(Long activityId, int clientTimeOffsetToUtc) throws ActivityServiceException {
        throw new ActivityServiceException("The activity cannot be restarted: " + activityId);
    }
}
