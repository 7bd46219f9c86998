package com.company.product.services.activity.core.integration;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * What the activities of a type do: creating, running, stopping and removing them.
 */
public interface ActivityServiceIntegration {

    void start(Long activityId) throws ActivityServiceException;

    void stop(Long activityId, ActivityConstants.STOP_REASON reason, I18nKey reasonDescription) throws ActivityServiceException;

    void remove(Long activityId) throws ActivityServiceException;

    /**
     * Saves the type's data of the new activity; returns the activity's id.
     */
    Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException;

    int getProgress(Activity activity) throws ActivityServiceException;

    ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException;

    /**
     * Ends an activity left running when the product stopped.
     */
    void cleanCrashedRunningActivity(Activity activity, ActivityCrashCleanupContext context) throws ActivityServiceException;
}
