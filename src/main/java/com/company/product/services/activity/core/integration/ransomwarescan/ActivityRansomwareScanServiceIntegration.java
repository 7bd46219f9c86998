/*
 * Connects the generic activity lifecycle to ransomware scan activities. Most callbacks pass
 * straight through to ActivityRansomwareScanService and rewrap any Throwable, including runtime
 * exceptions and errors, as ActivityServiceException, so callers only ever see that one checked
 * type. remove is the exception to this: it deletes the scan rows itself through the
 * GenericResolver. start does nothing here, because scan activity records are created when the
 * service handles scan-started events.
 */
package com.company.product.services.activity.core.integration.ransomwarescan;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityCrashCleanupContext;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.ransomwarescan.model.ActivityRansomwareScan;
import com.company.product.services.activity.core.integration.ransomwarescan.service.ActivityRansomwareScanService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.keys.I18nKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityRansomwareScanServiceIntegration implements ActivityServiceIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityRansomwareScanService activityRansomwareScanService;

    @Override
    public void start(Long activityId) throws ActivityServiceException {
        // Start is not handled here.
    }

    @Override
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, I18nKey reasonDescription) throws ActivityServiceException {
        try {
            // The service marks the activity STOPPING and signals the running operation, if one
            // exists. If there is no scan record for this id, nothing happens and no error is
            // raised.
            activityRansomwareScanService.stop(activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void remove(Long activityId) throws ActivityServiceException {
        // Remove all info about this specific activity.
        gr.removeByAttribute(ActivityRansomwareScan.class, null, "activity.id", activityId);
    }

    @Override
    public Long createNew(Activity activity, ActivitySpecific specificActivity) throws ActivityServiceException {
        try {
            // The cast requires the caller to pass an ActivityRansomwareScan. Any other
            // ActivitySpecific fails with a ClassCastException, which is wrapped like every other
            // failure here.
            return activityRansomwareScanService.createNew(activity, (ActivityRansomwareScan) specificActivity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            // The activity argument is ignored, because the service reports -1 for every scan.
            return activityRansomwareScanService.getProgress();
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            // The service expects a scan record to exist for the activity. If none exists, its
            // failure comes back here wrapped twice.
            return activityRansomwareScanService.getSpecificInfo(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Override
    public void cleanCrashedRunningActivity(Activity activity, ActivityCrashCleanupContext context) throws ActivityServiceException {
        try {
            // Depending on the scan record and the activity status, the service removes the
            // activity, marks it FAILED with the context's crash message, or marks it STOPPED.
            activityRansomwareScanService.cleanCrashedRunningActivity(activity, context);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

}
