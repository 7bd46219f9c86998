/*
 * Records activities, which are named and typed units of work with a status, an initiator and
 * timestamps, and hands each activity's type-specific work to the ActivityServiceIntegration
 * registered for its type. Most methods read or save Activity rows, either through DAOs or through
 * a generic lookup, and then call the integration for each activity to create, remove, stop,
 * report progress or clean up after a crash. Failures are wrapped in ActivityServiceException,
 * except in getActivitySpecificInfo and stopAllActivities, which alert and return a fallback. The
 * injected collaborators are the only shared state, and createNew saves the row before its
 * integration sees it.
 */
package com.company.product.services.activity.core;

import com.company.product.services.activity.core.call.ListActivitiesResponse;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.ActivityCrashCleanupContext;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.activity.facade.integration.ActivityFacadeIntegration;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ActivityService {
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;
    @Autowired
    private ActivityDao activityDao;

    @Autowired
    private ActivityDataMiningDao activityDataMiningDao;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Pause passed to Utils.sleepPeacefully between the polls in stopAllActivities; with ten
     * retries the wait is at most ten of these pauses after the first count.
     */
    private static final int TIMEOUT_WAIT_ACTIVITY_STOPPED = 15_000;

    /**
     * REQUIRES_NEW commits the new activity apart from any caller transaction, and rollbackFor
     * Throwable means that a failure in the integration's createNew, even a checked one, also
     * undoes the saved row.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public Long createNew(String name, Activity.TYPE type, Activity.STATUS status, DateTime created, ActivitySpecific activitySpecific, Activity.INITIATOR initiator, @N Long userId) throws ActivityServiceException, AuthenticationServiceException {
        User authenticatedUser = null;
        // A user is resolved only for USER initiators, and an explicit userId takes priority over
        // the logged-in user. Because this throw sits outside the try, it reaches callers as
        // AuthenticationServiceException rather than being wrapped.
        if (initiator == Activity.INITIATOR.USER) {
            if (userId == null) {
                authenticatedUser = authenticationService.getLoggedUser();
            } else {
                authenticatedUser = authenticationInfoService.getUserById(userId);
            }
            if (authenticatedUser == null) throw new AuthenticationServiceException(Lang.get("services.auth.security.user.not.auth"));
        }
        try {
            // For USER the user is non-null here, so its id is used; any other initiator stores a
            // null user id even when userId was passed.
            Long id = initiator == Activity.INITIATOR.USER ? (authenticatedUser != null ? authenticatedUser.getId() : userId) : null;
            // The name is cut to 1024 characters with an ellipsis, and the last run time starts
            // equal to the creation time.
            Activity activity = new Activity()
                    .setName(RenderingUtils.ellipsis(name, 1024))
                    .setType(type)
                    .setStatus(status)
                    .setCreated(created)
                    .setLastRunDateTime(created)
                    .setInitiator(initiator)
                    .setUserId(id);

            // The instance returned by the save is the one used afterwards, both for the
            // integration call and for the id returned.
            activity = gr.save(activity);
            // Integrations are looked up by activity type; if a type has none, the result is null
            // and the call fails, which is wrapped and rolls the row back.
            integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).createNew(activity, activitySpecific);
            return activity.getId();
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * If the lookup yields no activity, the setter call fails and surfaces as
     * ActivityServiceException; the status description is shortened to 1024 characters the same
     * way the name is.
     */
    public void update(Long activityId, Activity.STATUS status, @N String statusDesc, DateTime lastRunDateTime) throws ActivityServiceException {
        try {
            Activity activity = gr.get(Activity.class, activityId);
            activity.setStatus(status);
            activity.setStatusDesc(RenderingUtils.ellipsis(statusDesc, 1024));
            activity.setLastRunDateTime(lastRunDateTime);
            gr.save(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }


    /**
     * Ids are removed in order and the loop stops at the first failure, so ids already processed
     * stay removed and later ones are not attempted.
     */
    public void remove(List<Long> idList) throws ActivityServiceException {
        try {
            for (Long id: idList) {
                removeActivity(id);
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    private void removeActivity(Long id) throws ActivityServiceException {
        Activity activity = gr.get(Activity.class, id);
        // Unknown ids and activities whose status is exactly RUNNING are skipped silently; every
        // other status is handed to the type's integration for removal.
        if (activity != null && activity.getStatus() != Activity.STATUS.RUNNING) {
            integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).remove(id);
         }
    }

    /**
     * noRollbackFor Throwable keeps removals already done by the per-item callback when a later
     * item fails.
     */
    @Transactional(readOnly=false, noRollbackFor=Throwable.class)
    public void removeOlderThan(DateTime killAllBefore) throws ActivityServiceException {
        try {
            // The DAO passes each matching item to this callback, which casts it to Activity and
            // lets the type's integration remove it by id.
            activityDao.removeOlderThan(killAllBefore, item -> {
                Activity activity = (Activity) item;
                integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).remove(activity.getId());
            });
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public ListActivitiesResponse getActivities(int start, int pageSize, @N String searchText) throws ActivityServiceException {
        try {
            return activityDataMiningDao.listActivities(start, pageSize, searchText);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Activity> getRunningActivities(int start, int pageSize) throws ActivityServiceException {
        try {
            return activityDataMiningDao.getRunningActivities(start, pageSize);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public int getProgress(Activity activity) throws ActivityServiceException {
        try {
            return integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).getProgress(activity);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Any failure is alerted, and a DTO carrying only the type name is returned, so callers always
     * get an entry instead of an exception.
     */
    public ActivitySpecificInfoDto getActivitySpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            return integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).getActivitySpecificInfo(activity);
        } catch (Throwable t) {
            alerter.error(t);
            return new ActivitySpecificInfoDto().setSpecificType(activity.getType().name());
        }
    }

    /**
     * Cleans all the activities that were running when the system crashed.
     *
     * @param afterImport TRUE if the cleanup is executed after importing the database
     * @throws ActivityServiceException
     */
    public void cleanCrashedRunningActivities(boolean afterImport) throws ActivityServiceException {
        try {
            // RUNNING_STATUS is a set of statuses, so this gathers every activity left in any
            // running-like state.
            List<Activity> activities = gr.getMultipleByAttribute(Activity.class, null, Activity.Fields.status, Activity.STATUS.RUNNING_STATUS);
            // Only after an import is the newest running self-backup looked for and passed through
            // the context; otherwise the context carries null.
            ActivityCrashCleanupContext context = new ActivityCrashCleanupContext(afterImport, afterImport ? findNewestRunningSelfBackupId(activities) : null);
            for (Activity activity: activities) {
                // Each activity is cleaned separately and its failure is alerted, so one failing
                // integration does not block cleanup of the rest.
                try {
                    // Each integration decides how its own crashed activity is finalised, using
                    // the shared context.
                    integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).cleanCrashedRunningActivity(activity, context);
                } catch (Throwable e) {
                    alerter.error(e);
                }
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Picks the BACKUP_SYSTEM activity with the latest creation time and ignores those without
     * one. For example, backups 4 and 9 created at T1 < T2 give 9; no backups, or none with a
     * creation time, give null.
     */
    private static Long findNewestRunningSelfBackupId(List<Activity> activities) {
        return activities.stream()
                .filter(activity -> activity.getType() == Activity.TYPE.BACKUP_SYSTEM && activity.getCreated() != null)
                .max(Comparator.comparing(Activity::getCreated))
                .map(Activity::getId)
                .orElse(null);
    }

    /**
     * SYSTEM maps to AUTOMATIC and the other two map by name; a null initiator returns null. The
     * switch covers every constant, so it needs no default.
     */
    public Activity.INITIATOR convertFrom(AbstractRequest.INITIATOR initiator) throws FeatureNotSupportedException {
        if (initiator == null) return null;
        return switch (initiator) {
            case SYSTEM -> Activity.INITIATOR.AUTOMATIC;
            case SCHEDULE -> Activity.INITIATOR.SCHEDULE;
            case USER -> Activity.INITIATOR.USER;
        };
    }

    /**
     * Returns null both for a null userId and for an id that resolves to no user.
     */
    public String getInitiatorNameByUserId(@N Long userId) throws ActivityServiceException {
        try {
            String name = null;
            if (userId != null) {
                User user = authenticationInfoService.getUserById(userId);
                name = user == null ? null : user.getFullName();
            }
            return name;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public int countActivitiesFailed(DateTime viewedTime) throws ActivityServiceException {
        try {
            // Counts FAILED activities. When viewedTime is given, only those created between it
            // and now are counted; null counts every failure.
            var errorFilter = Filter.create()
                    .withEqAndCriteria(CollectionUtils.lmap(Activity.Fields.status, Activity.STATUS.FAILED));
            if (viewedTime != null) {
                errorFilter.continueWithBetweenCriteria(Activity.Fields.created, viewedTime, new DateTime());
            }

            return gr.getInstanceCount(Activity.class, errorFilter);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public int countActivitiesRunning() throws ActivityServiceException {
        try {
            return gr.getInstanceCount(Activity.class, null, Activity.Fields.status, Activity.STATUS.RUNNING_STATUS);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public void updateLastViewed() throws ActivityServiceException {
        try {
            // Update the last date with the time now.
            settingsService.setValue("system.activities.last.viewed.time", String.valueOf(DateTime.now().getMillis()));
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Removes every activity not in a running state except the listed ids. For example, if ids 3,
     * 5 and 7 are not running and 5 is excluded, only 3 and 7 go to their integrations. Calling
     * with no arguments excludes nothing.
     */
    public void removeAll(Long ... excludeIdList) throws ActivityServiceException {
        try {
            List<Activity> activities = gr.getMultipleByAttribute(Activity.class, null, Activity.Fields.status, Activity.STATUS.NOT_RUNNING_STATUS);
            List<Long> excludeIds = Arrays.asList(excludeIdList);
            if (!excludeIds.isEmpty()) {
                activities.removeIf(act -> excludeIds.contains(act.getId()));
            }
            for (Activity activity : activities) {
                // The status is checked again so that only rows still in NOT_RUNNING_STATUS are
                // handed to their integration.
                if (activity != null && Activity.STATUS.NOT_RUNNING_STATUS.contains(activity.getStatus())) {
                    integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).remove(activity.getId());
                }
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public void sendStopSignalToAllActivities(ActivityConstants.STOP_REASON reason, I18nKey reasonDescription) throws ActivityServiceException {
        try {
            // This is the private overload, which matches only the exact RUNNING status and has no
            // paging.
            List<Activity> activities = getRunningActivities();
            for (Activity activity : activities) {
                if (activity != null && Activity.STATUS.RUNNING_STATUS.contains(activity.getStatus())) {
                    integrationLocatorService.getIntegrations(ActivityServiceIntegration.class).get(activity.getType()).stop(activity.getId(), reason, reasonDescription);
                }
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Activity> getRunningListActivities(Integer limit) throws ActivityServiceException {
        try {
            // Returns the newest running-like activities first, capped at limit rows.
            return gr.getMultipleByAttribute(Activity.class, Restriction.desc(Activity.Fields.created).max(limit), Activity.Fields.status, Activity.STATUS.RUNNING_STATUS);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Stops all the active running activities.
     *
     * @return TRUE if no activity is left running
     */
    public boolean stopAllActivities() {
        // Stays false when any step throws, so a failure reads as "not all stopped".
        boolean isStoppedAll = false;
        try {
            List<Activity> activities = getRunningActivities();
            alerter.l7info("activity.stopping.activities.text", activities.size());
            for (Activity activity : activities) {
                if (activity != null && Activity.STATUS.RUNNING_STATUS.contains(activity.getStatus())) {
                    alerter.l7info("activity.stopping.stop.activity", activity.getName());
                    // This stop goes through ActivityFacadeIntegration without a reason, unlike
                    // sendStopSignalToAllActivities.
                    integrationLocatorService.getIntegrations(ActivityFacadeIntegration.class).get(activity.getType()).stop(activity.getId());
                }
            }
            // Wait for all the activities to stop
            int maxRetries = 10;
            int count = gr.getInstanceCount(Activity.class, null, Activity.Fields.status, Activity.STATUS.RUNNING);
            // The post-decrement allows exactly ten sleeps. For example, if two activities keep
            // RUNNING through all ten re-counts, count stays at 2 and false is returned; if it
            // reaches 0 after the third sleep, the loop exits early and true is returned.
            while (count > 0 && maxRetries-- > 0) {
                Utils.sleepPeacefully(TIMEOUT_WAIT_ACTIVITY_STOPPED);
                count = gr.getInstanceCount(Activity.class, null, Activity.Fields.status, Activity.STATUS.RUNNING);
            }
            isStoppedAll = count == 0;
        } catch (Throwable t) {
            // Only the message is alerted here, not the throwable itself.
            alerter.error(t.getMessage());
        }
        return isStoppedAll;
    }

    private List<Activity> getRunningActivities() {
        return gr.getMultipleByAttribute(Activity.class, null, Activity.Fields.status, Activity.STATUS.RUNNING);
    }

    @Transactional(readOnly = true)
    public List<String> getRunningActivityNames() throws ActivityServiceException {
        try {
            // Name collection is left to the DAO, which decides which statuses count as running.
            return activityDao.collectsRunningActivityNames();
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Activity> getRunningRansomwareScanListActivities() throws ActivityServiceException {
        try {
            // Both attribute pairs must match, so only ransomware scans whose status is exactly
            // RUNNING are returned.
            return gr.getMultipleByAttribute(Activity.class, null,
                    Activity.Fields.status, Activity.STATUS.RUNNING,
                    Activity.Fields.type, Activity.TYPE.RANSOMWARE_SCAN);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
